package belvarel.vitaly.securitytestsmobilegazprom.javasupport;

/**
 * One answer of a question saved in the old format; field names follow that format's JSON.
 */
public class JavaAnswerClass {
    /**
     * There are no setters; these fields are only read back through the getters below.
     */
    private int id;
    private String name;
    private int num;
    private boolean isTrue;
    private boolean isUserChoose;

    public int getId() { return id; }
    public String getName() { return name; }
    public int getNum() { return num; }
    public boolean isTrue() { return isTrue; }
    public boolean isUserChoose() { return isUserChoose; }
}
