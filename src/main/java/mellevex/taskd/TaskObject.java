package mellevex.taskd;

/** One task as taskd reports it: its name, its content and what these tell of it. */
public class TaskObject {

    private final String actFileName;
    private String content = "";
    private int relPri;

    public TaskObject(String actFileName) {
        this.actFileName = actFileName;
    }

    public String getActFileName() {
        return actFileName;
    }

    public void loadFromTaskContent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    /** Reads the relative priority from the sixth dot-separated field of the name, "R" and the number, as changeRelPri writes it. */
    public void generateTaskSpecificData() {
        String[] fields = actFileName.split("\\.");
        if (fields.length >= 6 && fields[5].matches("R-?\\d+")) {
            relPri = Integer.parseInt(fields[5].substring(1));
        }
    }

    public int getRelPri() {
        return relPri;
    }
}
