package belvarel.vitaly.securitytestsmobilegazprom.javasupport;

/**
 * Mutable holder for one category's counters, keyed by categoryGuid; the code here keeps no
 * relation between acceptCount and testCount.
 */
public class JavaStatisticClass {
    private String categoryGuid;
    private int testCount;
    private int acceptCount;

    /**
     * Starts with a null guid and both counts at zero, so callers must null-check the guid before
     * using it.
     */
    public JavaStatisticClass(){
        setCategoryGuid(null);
        setTestCount(0);
        setAcceptCount(0);
    }

    /**
     * @return the categoryGuid
     */
    public String getCategoryGuid() {
        return categoryGuid;
    }
    /**
     * @param categoryGuid the categoryGuid to set
     */
    public void setCategoryGuid(String categoryGuid) {
        this.categoryGuid = categoryGuid;
    }

    /**
     * @return the testCount
     */
    public int getTestCount() {
        return testCount;
    }
    /**
     * @param testCount the testCount to set
     */
    public void setTestCount(int testCount) {
        this.testCount = testCount;
    }

    /**
     * @return the acceptCount
     */
    public int getAcceptCount() {
        return acceptCount;
    }
    /**
     * @param acceptCount the acceptCount to set
     */
    public void setAcceptCount(int acceptCount) {
        this.acceptCount = acceptCount;
    }
}
