/*
 * Reads a profile reply from a ServerResponse in the constructor, filling success, money and sword
 * from the fields of its parsed sections. A null response, a code other than 1, a null parse or no
 * sections returns early, leaving success false and both numbers 0.
 */
package app.response;

import app.network.ResponseParser;
import app.network.ResponseParser.Field;
import app.network.ResponseParser.Section;
import app.network.ServerResponse;

public class ProfileResponse {

	public ServerResponse response;
	public boolean success = false;
    public int money = 0, sword = 0;

	public ProfileResponse(ServerResponse response, String expected) {
        this.response = response;
		if(response == null)
			return;
		
		if(response.code != 1)
			return;
		
		ResponseParser resp = response.parse();
        if(resp == null)
            return;
		
		if(resp.sections == null || resp.sections.size() <= 0)
			return;

		for(Section section : resp.sections) {
            if(section == null)
                continue;
			for(Field field : section.fields) {
                if(field == null)
                    continue;
                // Only "OK" in any case sets success, and once set it stays true even if a later
                // result field holds something else.
                if(field.name.equalsIgnoreCase("result")) {
					if(field.value != null && field.value.length() > 0) {
                        if(field.value.equalsIgnoreCase("OK"))
                            success = true;
                    }
				}
                else if(field.name.equalsIgnoreCase("m_money")) {
                    // Each match overwrites the last, so repeated m_money or m_sword fields leave
                    // the value from the last one seen.
                    money = field.length();
                }
                else if(field.name.equalsIgnoreCase("m_sword")) {
                    sword = field.length();
                }
                else if(field.name.equalsIgnoreCase("guid")) {
                    if (field.value != null)
                        ;
                }
            }
		}
	}
}
