package belvarel.vitaly.securitytestsmobilegazprom.javasupport;

import java.util.ArrayList;

/**
 * Mutable state of one test session, with plain getters and setters and no checks on any value.
 */
public class JavaTestClass {
    /**
     * Not initialised, so getQuestions returns null until setQuestions is called.
     */
    private ArrayList<JavaQuestionClass> questions;
    /**
     * Not range-checked against the size of questions; any int is stored as given.
     */
    private int currentNum;
    private boolean isPercentError;
    private int errors;
    private int categoryId;
    private int logicId;
    private String titleName;
    private boolean isTest = false;
    /**
     * Both old statistics stay null until set, so readers must handle a missing snapshot.
     */
    private JavaStatisticClass oldTestStatistics = null;
    private JavaStatisticClass oldThemesStatistics = null;
    private boolean result = false;
    /**
     * Separate from errors; the two are set independently and never reconciled here.
     */
    private int errorsExist;
    private boolean isEducate = false;
    /**
     * Null until a category is chosen.
     */
    private String chooseCategoryGuid = null;
    private int currentStage = 0;
    private int bestPercent = 0;
    /**
     * The three percent thresholds are doubles and the three error counts are ints; each mode has
     * its own pair, all starting at zero.
     */
    private double educatePercentError = 0;
    private int educateErrorCount =  0;
    private boolean stayLast = false;
    private boolean isMarathon = false;
    private double marathonPercentError = 0;
    private int marathonErrorCount = 0;
    /**
     * The only collection created eagerly, so getMarathonArrayTheme is non-null unless null is
     * set.
     */
    private ArrayList<Integer> marathonArrayTheme = new ArrayList<>();
    private boolean isFavoriteTest = false;
    private int favoriteErrorCount = 0;
    private double favoritePercentError = 0;
    private boolean savedTest = false;
    private boolean pagerTest = false;
    private boolean resultShowTest = false;

    /**
     * @return the isFavoriteTest
     */
    public boolean isFavoriteTest() {
        return isFavoriteTest;
    }
    /**
     * @return the favoritePercentError
     */
    public double getFavoritePercentError() {
        return favoritePercentError;
    }

    /**
     * @param favoriteErrorPercent the favoritePercentError to set
     */
    public void setFavoritePercentError(double favoriteErrorPercent) {
        this.favoritePercentError = favoriteErrorPercent;
    }

    /**
     * Unlike the other setters this one has no doc comment; it sets isFavoriteTest.
     */
    public void setFavoriteTest(boolean favoriteTest) {
        isFavoriteTest = favoriteTest;
    }

    /**
     * @return the favoriteErrorCount
     */
    public int getFavoriteErrorCount() {
        return favoriteErrorCount;
    }
    /**
     * @param favoriteErrorCount the favoriteErrorCount to set
     */
    public void setFavoriteErrorCount(int favoriteErrorCount) {
        this.favoriteErrorCount = favoriteErrorCount;
    }

    /**
     * @return the marathonPercentError
     */
    public double getMarathonPercentError() {
        return marathonPercentError;
    }

    /**
     * @param marathonPercentError the marathonPercentError to set
     */
    public void setMarathonPercentError(double marathonPercentError) {
        this.marathonPercentError = marathonPercentError;
    }

    /**
     * @return the marathonErrorCount
     */
    public int getMarathonErrorCount() {
        return marathonErrorCount;
    }
    /**
     * @param marathonErrorCount the marathonErrorCount to set
     */
    public void setMarathonErrorCount(int marathonErrorCount) {
        this.marathonErrorCount = marathonErrorCount;
    }
    /**
     * @return the marathonArrayTheme
     */
    public ArrayList<Integer> getMarathonArrayTheme() {
        // Returns the live list, not a copy, so changes by the caller alter this object's state.
        return marathonArrayTheme;
    }

    /**
     * @param marathonArrayTheme the marathonArrayTheme to set
     */
    public void setMarathonArrayTheme(ArrayList<Integer> marathonArrayTheme) {
        // Stores the given reference without copying; later changes to that list show through
        // here, and null is accepted.
        this.marathonArrayTheme = marathonArrayTheme;
    }
    /**
     * @return the isMarathon
     */
    public boolean isMarathon() {
        return isMarathon;
    }
    /**
     * @param isMarathon the isMarathon to set
     */
    public void setMarathon(boolean isMarathon) {
        this.isMarathon = isMarathon;
    }

    /**
     * @return the savedTest
     */
    public boolean isSavedTest() {
        return savedTest;
    }
    /**
     * @param savedTest the savedTest to set
     */
    public void setSavedTest(boolean savedTest) {
        this.savedTest = savedTest;
    }

    /**
     * @return the pagerTest
     */
    public boolean isPagerTest() {
        return pagerTest;
    }
    /**
     * @param pagerTest the pagerTest to set
     */
    public void setPagerTest(boolean pagerTest) {
        this.pagerTest = pagerTest;
    }

    /**
     * @return the resultShowTest
     */
    public boolean isResultShowTest() {
        return resultShowTest;
    }
    /**
     * @param resultShowTest the resultShowTest to set
     */
    public void setResultShowTest(boolean resultShowTest) {
        this.resultShowTest = resultShowTest;
    }

    /**
     * @return the stayLast
     */
    public boolean isStayLast() {
        return stayLast;
    }
    /**
     * @param stayLast the stayLast to set
     */
    public void setStayLast(boolean stayLast) {
        this.stayLast = stayLast;
    }

    /**
     * @return the educateErrorCount
     */
    public int getEducateErrorCount() {
        return educateErrorCount;
    }
    /**
     * @param educateErrorCount the educateErrorCount to set
     */
    public void setEducateErrorCount(int educateErrorCount) {
        this.educateErrorCount = educateErrorCount;
    }

    /**
     * @return the educatePercentError
     */
    public double getEducatePercentError() {
        return educatePercentError;
    }
    /**
     * @param educatePercentError the educatePercentError to set
     */
    public void setEducatePercentError(double educatePercentError) {
        this.educatePercentError = educatePercentError;
    }

    /**
     * @return the chooseCategoryGuid
     */
    public String getChooseCategoryGuid() {
        return chooseCategoryGuid;
    }
    /**
     * @param categoryGuid the chooseCategoryGuid to set
     */
    public void setChooseCategoryGuid(String categoryGuid) {
        this.chooseCategoryGuid = categoryGuid;
    }

    /**
     * @return the currentStage
     */
    public int getCurrentStage() {
        return currentStage;
    }
    /**
     * @param currentStage the currentStage to set
     */
    public void setCurrentStage(int currentStage) {
        this.currentStage = currentStage;
    }

    /**
     * @return the bestPercent
     */
    public int getBestPercent() {
        return bestPercent;
    }
    /**
     * @param bestPercent the bestPercent to set
     */
    public void setBestPercent(int bestPercent) {
        this.bestPercent = bestPercent;
    }

    /**
     * @return the isEducate
     */
    public boolean isEducate() {
        return isEducate;
    }

    /**
     * @param isEducate the isEducate to set
     */
    public void setEducate(boolean isEducate) {
        this.isEducate = isEducate;
    }

    /**
     * @return the errorsExist
     */
    public int getErrorsExist() {
        return errorsExist;
    }

    /**
     * @param errorsExist the errorsExist to set
     */
    public void setErrorsExist(int errorsExist) {
        this.errorsExist = errorsExist;
    }

    /**
     * @return the oldThemesStatistics
     */
    public JavaStatisticClass getOldThemesStatistics() {
        return oldThemesStatistics;
    }

    /**
     * @param oldThemesStatistics the oldThemesStatistics to set
     */
    public void setOldThemesStatistics(JavaStatisticClass oldThemesStatistics) {
        this.oldThemesStatistics = oldThemesStatistics;
    }

    /**
     * @return the result
     */
    public boolean isResult() {
        return result;
    }
    /**
     * @param result the result to set
     */
    public void setResult(boolean result) {
        this.result = result;
    }

    /**
     * @return the oldTestStatistics
     */
    public JavaStatisticClass getOldTestStatistics() {
        return oldTestStatistics;
    }
    /**
     * @param oldStatistics the oldTestStatistics to set
     */
    public void setOldTestStatistics(JavaStatisticClass oldStatistics) {
        this.oldTestStatistics = oldStatistics;
    }

    /**
     * @return the isTest
     */
    public boolean isTest() {
        return isTest;
    }
    /**
     * @param isTest the isTest to set
     */
    public void setTest(boolean isTest) {
        this.isTest = isTest;
    }

    /**
     * @return the titleName
     */
    public String getTitleName() {
        return titleName;
    }
    /**
     * @param titleName the titleName to set
     */
    public void setTitleName(String titleName) {
        this.titleName = titleName;
    }

    /**
     * @return the logicId
     */
    public int getLogicId() {
        return logicId;
    }
    /**
     * @param logicId the logicId to set
     */
    public void setLogicId(int logicId) {
        this.logicId = logicId;
    }

    /**
     * @return the categoryId
     */
    public int getCategoryId() {
        return categoryId;
    }
    /**
     * @param categoryId the categoryId to set
     */
    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * @return the errors
     */
    public int getErrors() {
        return errors;
    }
    /**
     * @param errors the errors to set
     */
    public void setErrors(int errors) {
        this.errors = errors;
    }

    /**
     * @return the isPercentError
     */
    public boolean isPercentError() {
        return isPercentError;
    }

    /**
     * @param isPercentError the isPercentError to set
     */
    public void setPercentError(boolean isPercentError) {
        this.isPercentError = isPercentError;
    }

    /**
     * @return the currentNum
     */
    public int getCurrentNum() {
        return currentNum;
    }
    /**
     * @param currentNum the currentNum to set
     */
    public void setCurrentNum(int currentNum) {
        this.currentNum = currentNum;
    }

    /**
     * @return the questions
     */
    public ArrayList<JavaQuestionClass> getQuestions() {
        // Returns the stored list itself, or null if it was never set.
        return questions;
    }
    /**
     * @param questions the questions to set
     */
    public void setQuestions(ArrayList<JavaQuestionClass> questions) {
        // Keeps the caller's list by reference, with no copy and no null check.
        this.questions = questions;
    }
}
