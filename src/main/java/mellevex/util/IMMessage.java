package mellevex.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The instant messages that taskd shows its users: the current one for each name. */
public class IMMessage {

    public record Message(List<String> lines, String[] users, String[] groups, int timeout, int level, boolean popup) {
    }

    private static final Map<String, Message> messages = new ConcurrentHashMap<>();

    /** Posts the message under its name, in place of any message of that name. */
    public static void createMessage(String name, List<String> lines, String[] users, String[] groups, int timeout, int level, boolean popup) {
        messages.put(name, new Message(List.copyOf(lines), users, groups, timeout, level, popup));
    }

    public static void delete(String name) {
        messages.remove(name);
    }

    public static Message get(String name) {
        return messages.get(name);
    }
}
