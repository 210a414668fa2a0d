/*
 * Plain holder for a job type's id, name and description, with no parsing or validation; each
 * field is set only through its setter.
 */
package com.bridenia.DataModel.ObjectModel;

public class JobType {

    public int getJobTypeId() {
        return JobTypeId;
    }

    public void setJobTypeId(int JobTypeId) {
        this.JobTypeId = JobTypeId;
    }

    private int JobTypeId;
    private String JobTypeName;
    private String Description;

    public String getJobTypeName() {
        return JobTypeName;
    }

    public void setJobTypeName(String JobTypeName) {
        this.JobTypeName = JobTypeName;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String Description) {
        this.Description = Description;
    }
}
