/*
 * Turns JSON toggle messages into one of three modes. It keeps the last message text for
 * reporting, and keeps the previous mode whenever the mode changes.
 */
package scenari;

import org.json.JSONException;
import org.json.JSONObject;

// Stati: 0 riposo, 1 learn, 2 antifurto
public class Automa {

    private int stato = 0;
    private String testoStato = "{}";
    public int ultimoStato = 0;

    public void setStato(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        // An object without a "learn" key is read as antifurto, so getString throws JSONException
        // if that key is also missing. Any value other than "on" gives mode 0.
        String tipo = obj.has("learn") ? "learn" : "antifurto";
        int nuovo = obj.getString(tipo).equals("on") ? (tipo.equals("learn") ? 1 : 2) : 0;
        // Stored even when the mode is unchanged, so getStato echoes the latest message.
        testoStato = json;
        if (nuovo == stato) return;
        ultimoStato = stato;
        stato = nuovo;
    }

    public String getStato() {
        return testoStato;
    }

    public boolean getLearn() {
        return stato == 1;
    }

    public boolean getAntifurto() {
        return stato == 2;
    }

    public String findPossibleCommand(String type) {
        if (stato == 0) return "on";
        // Outside rest, "off" is returned only for the type of the active mode; for example, mode
        // 2 with "learn" gives null.
        return (stato == 1) == type.equals("learn") ? "off" : null;
    }
}
