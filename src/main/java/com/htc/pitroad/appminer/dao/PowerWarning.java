/*
 * Records, per package name, an issue type and the time the issue was solved. All three fields are
 * reference types, so a NULL column can come back as null.
 */
package com.htc.pitroad.appminer.dao;

/**
 * Entity mapped to table POWER_WARNING.
 */
public class PowerWarning {

    private String packageName;
    /**
     * Integer rather than int, because PowerWarningDao.readEntity passes null here when the
     * ISSUE_TYPE column is NULL.
     */
    private Integer issueType;
    private Long solveDate;

    public PowerWarning() {
    }

    public PowerWarning(String packageName, Integer issueType, Long solveDate) {
        this.packageName = packageName;
        this.issueType = issueType;
        this.solveDate = solveDate;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Integer getIssueType() {
        return issueType;
    }

    public void setIssueType(Integer issueType) {
        this.issueType = issueType;
    }

    public Long getSolveDate() {
        return solveDate;
    }

    public void setSolveDate(Long solveDate) {
        this.solveDate = solveDate;
    }
}
