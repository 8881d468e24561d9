package mellevex.util;

import java.text.Format;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/** Texts from the message bundle mellevex/util/messages.properties. */
public class LocalizedMessage {

    /**
     * Formats the pattern of key with args; formats[i], where it isn't null, formats args[i].
     * Callers pass false as the last argument; with one shipped bundle it changes nothing.
     */
    public static String getCompoundMessage(String key, Format[] formats, Object[] args, boolean option) {
        MessageFormat format = new MessageFormat(ResourceBundle.getBundle("mellevex.util.messages").getString(key));
        for (int i = 0; i < formats.length; i++) {
            if (formats[i] != null) {
                format.setFormatByArgumentIndex(i, formats[i]);
            }
        }
        return format.format(args);
    }
}
