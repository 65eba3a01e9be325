package belvarel.vitaly.securitytestsmobilegazprom.javasupport;

import java.util.ArrayList;

/**
 * One question of a test saved in the old format; field names follow that format's JSON.
 */
public class JavaQuestionClass {
    private int id;
    private String name;
    private String guid;
    private int themeId;
    private int num;
    /**
     * Starts as an empty list, so a question built without answers gives an empty list, not null.
     */
    private ArrayList<JavaAnswerClass> answers = new ArrayList<>();

    public int getId() { return id; }
    public String getName() { return name; }
    public String getGuid() { return guid; }
    public int getThemeId() { return themeId; }
    public int getNum() { return num; }
    public ArrayList<JavaAnswerClass> getAnswers() { return answers; }
}
