package notes;

/** The app note: its text and its attached files as a JSON array of file names. */
public class Note {
    private final long id;
    private final String text;
    private final String attachedFiles;

    public Note(long id, String text, String attachedFiles) {
        this.id = id;
        this.text = text;
        this.attachedFiles = attachedFiles;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public String getAttachedFiles() {
        return attachedFiles;
    }

    public String getFilesJson() {
        return attachedFiles;
    }
}
