package com.calvodex.servicedesk.kbase.form;

/**
 * A link between a solution and a request: the request, the link (mapping) and how the solution
 * was associated.
 */
public class SolutionAssociationForm
{
    private Long requestID = null;
    private Long mappingID = null;
    private String associationType = null;

    public Long getRequestID()
    {
        return requestID;
    }

    public void setRequestID(Long requestID)
    {
        this.requestID = requestID;
    }

    public Long getMappingID()
    {
        return mappingID;
    }

    public void setMappingID(Long mappingID)
    {
        this.mappingID = mappingID;
    }

    public String getAssociationType()
    {
        return associationType;
    }

    public void setAssociationType(String associationType)
    {
        this.associationType = associationType;
    }
}
