/*
 * Decodes an EUC-KR server reply into a Grid of rows of name/value cells. A null, empty or
 * undecodable body gives null. Otherwise count 2 marks OFFLINE and 3 marks ERROR, both without
 * rows, while 1 marks data.
 */
package app.store;

import app.model.Grid;

import java.util.ArrayList;

class ResponseParser {
    static Grid parse(byte[] body) {
        Grid result = null;
        if (body != null && body.length >= 1) {
            String response;
            try {
                response = new String(body, "euc-kr");
            } catch (Exception ignored) {
                response = null;
            }
            if (response == null) {
                return null;
            }
            result = new Grid();
            if (response.compareToIgnoreCase("OFFLINE") == 0) {
                result.count = 2;
            } else if (response.compareToIgnoreCase("ERROR") == 0) {
                result.count = 3;
            } else {
                result.count = 1;
                // Drops one character at each end, splits rows on ">" and cells on "@@", removes
                // '<' from names and splits each cell at its first '='. "[<id=7@@t=a=b>]" gives
                // one row with id=7 and t="a=b"; cells with no name before '=' are dropped.
                String trimmed = response.substring(1);
                // A one-character reply leaves an empty string here rather than failing.
                trimmed = trimmed.isEmpty() ? trimmed : trimmed.substring(0, trimmed.length() - 1);
                String[] lines = trimmed.replace("&#39;", "'").replace("&#40;", "(").replace("&#41;", ")").replace("&amp;", "&").split(">");
                for (String line : lines) {
                    if (line != null && line.length() >= 1) {
                        if (result.rows == null) {
                            result.rows = new ArrayList<>();
                        }
                        String[] row = line.split("@@");
                        ArrayList<Grid.Cell> cells = new ArrayList<>();
                        for (String tuple : row) {
                            int eidx = tuple.indexOf("=");
                            if (eidx > 0) {
                                String name = tuple.substring(0, eidx).replace("<", "");
                                String value = tuple.substring(eidx + 1, tuple.length());
                                Grid.Cell cell = new Grid.Cell();
                                cell.setValues(name, value);
                                cells.add(cell);
                            }
                        }
                        result.rows.add(cells);
                    }
                }
            }
        }
        return result;
    }
}
