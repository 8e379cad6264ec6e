/*
 * Reads a payment reply from a ServerResponse, all inside the constructor. Ticket and reference
 * are stored first, so they are kept even on failure; then a null response, a code other than 1, a
 * null parse or no sections returns early, leaving success false and money 0.
 */
package app.response;

import app.network.ResponseParser;
import app.network.ResponseParser.Field;
import app.network.ResponseParser.Section;
import app.network.ServerResponse;

public class PaymentResponse {

	public ServerResponse response;
    public int money;
    public String ticket, reference;
	public boolean success = false;

	public PaymentResponse(ServerResponse response, String ticket, String reference) {
        this.response = response;
        this.ticket = ticket;
        this.reference = reference;
		if(response == null)
			return;
		
		if(response.code != 1)
			return;
		
		ResponseParser resp = response.parse();
        if(resp == null)
            return;
		
		if(resp.sections == null || resp.sections.size() <= 0)
			return;
		
		// Null sections and fields are skipped, and names match regardless of case, so "M_MONEY"
		// sets money the same as "m_money".
		for(Section section : resp.sections) {
            if(section == null)
                continue;
			for(Field field : section.fields) {
                if(field == null)
                    continue;
                if(field.name.equalsIgnoreCase("result")) {
					// Set once the server answered with a result, whether OK or ERROR
					if(field.value != null && field.value.length() > 0) {
                        if(field.value.equalsIgnoreCase("OK") || field.value.equalsIgnoreCase("ERROR")) {
                            success = true;
                        }
                    }
				}
                else if(field.name.equalsIgnoreCase("m_money")) {
					// A later m_money field overwrites an earlier one, so with two such fields
					// across sections the last one seen wins.
					money = field.length();
				}
                else if(field.name.equalsIgnoreCase("msg")) {
					if (field.value != null)
						;
				}
			}
		}
	}
}
