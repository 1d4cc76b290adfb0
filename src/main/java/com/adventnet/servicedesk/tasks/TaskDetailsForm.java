/*
 * Holds one task's fields for a form, parsing loose input (request strings or typed values) into
 * typed fields, and serves getDisp_ getters that turn stored ids into display text through utility
 * lookups. The request, problem, change, release and milestone id setters each copy their id into
 * assocentity and switch module, so the last one called decides the task's association;
 * setAssocentity routes an id back through the setter of the current module. Status, percentage of
 * completion and actual end time are coupled: a completed status snapshots, then overrides, the
 * other two. Associated-entity details, schedule diff days and the edit/delete decisions are
 * loaded once and cached in fields. getAttributeGettersMap names the getter behind each API
 * attribute key, and getTransformedJSON feeds those keys through getFormAsJson.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.util.CustomTriggerUtil;
import com.calvodex.servicedesk.change.auth.AccessTheChange;
import com.calvodex.servicedesk.comment.CommentUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.project.util.MileStoneUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAdminUtil;
import com.calvodex.servicedesk.release.utils.ReleaseUtil;
import com.calvodex.servicedesk.tasks.TaskClosingRulesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plain getters return the stored id or number; getDisp_ getters return what is shown, either the
 * same value or a name looked up from it.
 */
public class TaskDetailsForm extends SDPBaseForm
{
    
    /**
     * Id of the entity the task hangs off; whether it is a request, problem, change, project,
     * milestone or release id depends on module, which the id setters keep in step with it.
     */
    private Long assocentity = null;
    private static MessageUtil messageUtil = null;
    
    /**
     * Accepts a numeric String or a Long; the literal string "null" and other types leave the
     * previous value. The value is then passed to the id setter of the current module. With module
     * "change", input "42" sets changeid 42 and leaves assocentity 42 and module "change". A
     * module of "general" or an unknown one gets no forwarding.
     */
    public void setAssocentity(Object assocentity)
    {
        // A non-numeric string makes the Long constructor throw NumberFormatException.
        if (assocentity != null && assocentity instanceof String && !"null".equals(assocentity)) {
            this.assocentity = new Long((String)assocentity);
        }
        else if(assocentity instanceof Long){
            this.assocentity = (Long)assocentity;
        }
        // Each forwarding call writes assocentity and module again with the same values, so the
        // order of these checks does not change the result.
        if(this.assocentity != null){
            if ("request".equals(this.getModule())){
                this.setRequestid(this.assocentity);
            }
            if ("problem".equals(this.getModule())){
                this.setProblemid(this.assocentity);
            }
            if ("change".equals(this.getModule())){
                this.setChangeid(this.assocentity);
            }
            // For a project, setProjectid(Object) runs with skipAssociationChange false, so the
            // Long branch there also writes assocentity.
            if ("project".equals(this.getModule())){
                this.setProjectid(this.assocentity);
            }
            if ("milestone".equals(this.getModule())){
                this.setMilestoneid(this.assocentity);
            }
            if("release".equals(this.getModule())){
			this.setReleaseid(this.assocentity);
		}
        }
    }
    
    /**
     * Accumulates ids: setAttachmentIds appends to this list and never replaces it, so two calls
     * leave the ids from both.
     */
    private List<Long> attachmentIds = new ArrayList<>();
    
    public List<Long> getAttachmentIds(){
    	return this.attachmentIds;
    }
    
    public List<Long> getDisp_AttachmentIds(){
    	return this.getAttachmentIds();
    }
    
    /**
     * Takes a String[] (a multi-valued parameter) or a single String; any other type, including a
     * List, is ignored. Each entry is parsed with Long.parseLong, so a blank or non-numeric entry
     * throws, and the entries parsed before it stay in the list.
     */
    public void setAttachmentIds(Object attachmentIds){
    	if(attachmentIds instanceof String[]){
    		String[] ss = (String[]) attachmentIds;
    		for (Object str : ss) {
    			this.attachmentIds.add(Long.parseLong((String) str));
			}
    	}
    	if(attachmentIds instanceof String){
    		this.attachmentIds.add(Long.parseLong((String)attachmentIds));
    	}
    }
    
    public Long getAssocentity()
    {
        return this.assocentity;
    }
    
    public Long getDisp_Assocentity()
    {
        return this.getAssocentity();
    }
    
    /**
     * Set directly by setProjectid or derived lazily in getProjectid from the association.
     */
    private Long projectid = null;
    public void setProjectid(Object projectid)
    {
       setProjectid(projectid, false);
    }
    /**
     * A String id sets only projectid; a Long id also becomes assocentity unless
     * skipAssociationChange is true. Unless skipped, a task still in module "general" is then
     * moved to module "project" with assocentity set to the project id. Example: module "general",
     * setProjectid("7") gives projectid 7, assocentity 7 and module "project"; with the flag true
     * the early return keeps module "general" and assocentity unchanged.
     */
    public void setProjectid(Object projectid,boolean skipAssociationChange)
    {
        if (projectid != null && projectid instanceof String && !projectid.equals("") && !"null".equals(projectid)) 
        {
            this.projectid = new Long((String)projectid);
        }
        else if(projectid instanceof Long){
            this.projectid = (Long)projectid;
            if(!skipAssociationChange){
                this.assocentity = (Long) projectid;
            }
        }
        if(skipAssociationChange){
            return;
        }
        // Only "general" tasks are moved; a task already tied to a request, change or other entity
        // keeps its module and assocentity.
        if(("general".equals(this.getModule()) && this.projectid!=null) ){
        	this.assocentity = this.projectid; 
        this.setModule("project");
        }
    }
    
    /**
     * When no project id is stored it is derived from the association: a project task uses
     * assocentity itself, and a milestone task asks MileStoneUtil for the milestone's parent
     * project. The derived id is written to the field, so the lookup runs at most once while it
     * returns non-null; other modules get null.
     */
    public Long getProjectid() throws Exception
    {
    	if(this.projectid==null)
    	{
    		if("project".equals(getModule()))
    		{
    			projectid = getAssocentity();
    		}
    		else if("milestone".equals(getModule()))
    		{
    			projectid = MileStoneUtil.getInstance().getParentProjectID(getAssocentity());
    		}
    	}
    	return this.projectid;
    }
    
    public Long getDisp_Projectid() throws Exception
    {
        return this.getProjectid();
    }
    
    private Long milestoneid = null;
    /**
     * "" and "0" are ignored; any other String or Long sets milestoneid, makes it assocentity and
     * switches module to "milestone". Null clears milestoneid only, leaving assocentity and module
     * as they were.
     */
    public void setMilestoneid(Object milestoneid)
    {
        if (milestoneid != null && milestoneid instanceof String && !"".equals(milestoneid) && !"0".equals(milestoneid)) 
        {
            this.milestoneid = new Long((String)milestoneid);
            this.assocentity = this.milestoneid;
            this.setModule("milestone");
        }
        else if (milestoneid != null && milestoneid instanceof Long && !"0".equals(milestoneid.toString()))
        {
            this.milestoneid = (Long)milestoneid;
            this.assocentity = this.milestoneid;
            this.setModule("milestone");
        }
        if(milestoneid == null)
        {
        	this.milestoneid = null;
        }
    }
    
    public Long getMilestoneid()
    {
        return this.milestoneid;
    }

    public Long getDisp_Milestoneid()
    {
        return this.milestoneid;
    }
    
    private Long requestid = null;
    /**
     * "" and "0" (String or Long) are ignored, as is null, so the request id is never cleared
     * here. A valid id becomes assocentity and switches module to "request"; setProblemid,
     * setChangeid and setReleaseid follow the same rule for their modules.
     */
    public void setRequestid(Object requestid)
    {
        if (requestid != null && requestid instanceof String && !"".equals(requestid) && !"0".equals(requestid)) 
        {
            this.requestid = new Long((String)requestid);
            this.assocentity = this.requestid;
            this.setModule("request");
        }
        else if (requestid != null && requestid instanceof Long && !"0".equals(requestid.toString())) 
        {
            this.requestid = (Long)requestid;
            this.assocentity = this.requestid;
            this.setModule("request");
        }
    }
    
    public Long getRequestid()
    {
        return this.requestid;
    }
    
    /**
     * TaskUtils supplies the request's properties for this task; a null result is replaced by an
     * empty object so the "id" entry is always written into a JSONObject.
     */
    public org.json.JSONObject getRequestPropsJson(){
    	Long requestid = this.getRequestid();
    	JSONObject request_json = TaskUtils.getInstance().getRequestProps(requestid, this.getTaskID());
    	if(request_json == null){
    		request_json = new JSONObject(); 
    	}
    	request_json.put("id", requestid);
        return request_json;
    }
    
    /**
     * Resolved by TaskUtils from task id, request id and module; getTransformedJSON drops this key
     * before building its JSON.
     */
    public Object getDisp_ParentProperties(){
    	Long requestid = this.getRequestid();
    	Long taskid = this.getTaskID();
    	String module = this.getModule();
    	Object value = TaskUtils.getInstance().getReplaceValueParentProperties(taskid,requestid,module);
    	return value;
    }
    
    public Long getDisp_Requestid()
    {
        return this.requestid;
    }
    
    private Long problemid = null;
    /**
     * Same rule as setRequestid: "" and "0" are skipped, and a valid id becomes assocentity with
     * module "problem".
     */
    public void setProblemid(Object problemid)
    {
        if (problemid != null && problemid instanceof String && !"".equals(problemid) && !"0".equals(problemid)) 
        {
            this.problemid = new Long((String)problemid);
            this.assocentity = this.problemid;
            this.setModule("problem");
        }
        else if (problemid != null && problemid instanceof Long && !"0".equals(problemid.toString())) 
        {
            this.problemid = (Long)problemid;
            this.assocentity = this.problemid;
            this.setModule("problem");
        }
    }
    
    public Long getProblemid()
    {
        return this.problemid;
    }
    
    public Long getDisp_Problemid()
    {
        return this.problemid;
    }
    
    private Long changeid = null;
    /**
     * Same rule as setRequestid: "" and "0" are skipped, and a valid id becomes assocentity with
     * module "change".
     */
    public void setChangeid(Object changeid)
    {
        if (changeid != null && changeid instanceof String && !"".equals(changeid) && !"0".equals(changeid)) 
        {
            this.changeid = new Long((String)changeid);
            this.assocentity = this.changeid;
            this.setModule("change");
        }
        else if (changeid != null && changeid instanceof Long && !"0".equals(changeid.toString())) 
        {
            this.changeid = (Long)changeid;
            this.assocentity = this.changeid;
            this.setModule("change");
        }
    }
    
    public Long getChangeid()
    {
        return this.changeid;
    }
    
    public Long getDisp_Changeid()
    {
        return this.changeid;
    }
    
    private Long releaseid = null;
    public Long getReleaseid()
    {
        return this.releaseid;
    }
    
    public Long getDisp_Releaseid()
    {
        return this.releaseid;
    }
    
    /**
     * Same rule as setRequestid: "" and "0" are skipped, and a valid id becomes assocentity with
     * module "release".
     */
    public void setReleaseid(Object releaseid)
    {
        if (releaseid != null && releaseid instanceof String && !"".equals(releaseid) && !"0".equals(releaseid)) 
        {
            this.releaseid = new Long((String)releaseid);
            this.assocentity = this.releaseid;
            this.setModule("release");
        }
        else if (releaseid != null && releaseid instanceof Long && !"0".equals(releaseid.toString())) 
        {
            this.releaseid = (Long)releaseid;
            this.assocentity = this.releaseid;
            this.setModule("release");
        }
    }
    
    /**
     * Starts false and is only stored and returned by this class.
     */
    private Boolean isAssociationChanged = false;
    public void setIsAssociationChanged(Boolean isAssociationChanged)
    {
        this.isAssociationChanged = isAssociationChanged;
    }
    
    public Boolean getIsAssociationChanged()
    {
        return this.isAssociationChanged;
    }
    
    private String description;
    /**
     * A non-null value is stored as its string form; null, or a String that trims to empty, then
     * leaves description null. The blank test casts to String, so a String is expected.
     */
    public void setDescription(Object description){
    	if(description!=null){
    		this.description = description.toString();
    	}
    	if(description == null || "".equals(((String)description).trim())){
    		this.description = null;
    	}
    }
    
    public String getDescription(){
    	return this.description;
    }
    
    public String getDisp_Description(){
    	return this.getDescription();
    }
    
    /**
     * Starts at -1 until set; null or a type other than String and Long keeps the current value.
     */
    private Long taskIndex = -1L;
    public void setTaskIndex(Object layerIndex)
    {
        if (layerIndex != null && layerIndex instanceof String) 
        {
            this.taskIndex = new Long((String)layerIndex);
        }
        else if (layerIndex != null && layerIndex instanceof Long) {
            this.taskIndex = (Long)layerIndex;
        }
    }
    
    public Long getTaskIndex()
    {
        return this.taskIndex;
    }

    public Long getDisp_TaskIndex()
    {
        return this.getTaskIndex();
    }
    
    private Long taskType = null;
    /**
     * Any String is parsed, so an empty string throws NumberFormatException; null clears the type.
     */
    public void setTaskType(Object taskType)
    {
        if (taskType != null && taskType instanceof String) 
        {
            this.taskType = new Long((String)taskType);
        }
        else if (taskType instanceof Long) {
            this.taskType = (Long)taskType;
        }
        if (taskType == null) {
            this.taskType = null;
        }
    }
    
    public Long getTaskType()
    {
        return this.taskType;
    }
    
    /**
     * CommonUtil turns the type id into its display name.
     */
    public String getDisp_TaskType() throws Exception
    {
        return CommonUtil.getInstance().getDispTasktypeName(this.getTaskType());
    }
    
    /**
     * Starts true, as isStatusChanged does, while the schedule and estimation flags below start
     * false.
     */
    private Boolean isOwnerChanged = true;
    public void setIsOwnerChanged(Boolean isOwnerChanged)
    {
        this.isOwnerChanged = isOwnerChanged;
    }
    
    public Boolean getIsOwnerChanged()
    {
        return this.isOwnerChanged;
    }
    
    private Long ownerID = null;
    /**
     * The strings "-1", "0" and "" are treated as no choice and keep the previous owner; null
     * clears it. Example: with owner 5, setOwnerID("-1") keeps 5 and setOwnerID(null) gives null.
     * A Long is stored as given.
     */
    public void setOwnerID(Object ownerID)
    {
        if(ownerID !=null && ownerID instanceof String && !ownerID.equals("-1") && !ownerID.equals("0") && !ownerID.equals("")) {
            this.ownerID = new Long((String)ownerID);
        }
        else if(ownerID instanceof Long && ownerID!=null){
            this.ownerID = (Long)ownerID;
        }
        if (ownerID == null) {
            this.ownerID = null;
        }
    }

    public Long getOwnerID()
    {
        return this.ownerID;
    }
    
    public String getDisp_OwnerID() throws Exception
    {
        return CommonUtil.getInstance().getDispUserName(this.getOwnerID());
    }

    private Long groupID = null;
    /**
     * "-1" and "" keep the previous group, while the String "0" is cleared by the check below.
     * Example: with group 3, "-1" keeps 3 and "0" gives null. A Long 0 does not equal the String
     * "0", so it is stored as 0.
     */
    public void setGroupID(Object groupID)
    {
        if(groupID !=null && groupID instanceof String && !groupID.equals("-1") && !groupID.equals("0") && !groupID.equals("")) {
            this.groupID = new Long((String)groupID);
        }
        else if(groupID instanceof Long && groupID!=null)
        {
            this.groupID = (Long)groupID;
        }
        if (groupID == null || "0".equals(groupID)) 
        {
            this.groupID = null;
        }
    }

    public Long getGroupID()
    {
        return this.groupID;
    }
    
    public String getDisp_GroupID() throws Exception
    {
        return CommonUtil.getInstance().getDispGroupName(this.getGroupID());
    }
    
    private Long priority = null;
    /**
     * Any String is parsed and null clears; other types keep the previous priority.
     */
    public void setPriority(Object priority){
        if (priority != null && priority instanceof String){
            this.priority = new Long((String)priority);
        }
        else if( priority instanceof Long){
            this.priority = (Long)priority;
        }
        if(priority == null){
            this.priority = null;
        }
    }
    public Long getPriority(){
        return priority;
    }

    public String getDisp_Priority() throws Exception
    {
        return CommonUtil.getInstance().getDispPriorityName(this.getPriority());
    }
    
    private Boolean isStatusChanged = true;
    public void setIsStatusChanged(Boolean isStatusChanged)
    {
        this.isStatusChanged = isStatusChanged;
    }
    
    public Boolean getIsStatusChanged()
    {
        return this.isStatusChanged;
    }
    
    private Boolean isScheduleStartChanged = false;
    public void setIsScheduleStartChanged(Boolean isScheduleStartChanged)
    {
        this.isScheduleStartChanged = isScheduleStartChanged;
    }
    
    public Boolean getIsScheduleStartChanged()
    {
        return this.isScheduleStartChanged;
    }
    
    private Boolean isScheduleEndChanged = false;
    public void setIsScheduleEndChanged(Boolean isScheduleEndChanged)
    {
        this.isScheduleEndChanged = isScheduleEndChanged;
    }
    
    public Boolean getIsScheduleEndChanged()
    {
        return this.isScheduleEndChanged;
    }
    
    private Long statusID = null;
    /**
     * Stores the status, then, if the stored status counts as completed, snapshots the current
     * actual end time and percentage, forces percentage to 100 and, when no end time exists and
     * closing rules do not make actual_end_time mandatory, stamps the current time. The snapshot
     * must come before setPerOfCompletion so getPrePerOfCompletion and getPreActualEndTime report
     * the values from before completion. Null input keeps the previous status, and the completion
     * check still runs on it.
     */
    public void setStatusID(Object statusID) throws Exception{
        
        if (statusID != null && statusID instanceof String){
            this.statusID = new Long((String)statusID);
        }
        else if(statusID instanceof Long){
            this.statusID = (Long)statusID;
        }
        if((this.statusID!=null) && isCompleted()){
            backUpTaskCompletionProps();
            setPerOfCompletion("100");
            // When closing rules list actual_end_time as mandatory no default is filled, so the
            // user has to supply it.
            if(getActualEndTime() == null && !TaskClosingRulesUtil.getInstance().getMandatoryFieldsList().contains("actual_end_time")){
                setActualEndTime(System.currentTimeMillis());
            }
        }
    }
    
    
    
    public Long getStatusID() throws Exception
    {
        return this.statusID;
    }
    
    public String getDisp_StatusID() throws Exception
    {
        return CommonUtil.getInstance().getDispStatusName(new Long(this.getStatusID()));
    }
    
    /**
     * Defaults to "general"; setModule ignores null and non-String values, so a module once set
     * can only be replaced.
     */
    private String module = "general";
    public void setModule(Object module)
    {
        if (module != null && module instanceof String) 
        {
            this.module = (String)module;
        }        
    }
    
    public String getModule()
    {
        return this.module;
    }

    public String getDisp_Module()
    {
        return this.getModule();
    }
    
    /**
     * Maps the module to a message key; "release" uses a shared common key and an unknown module
     * gives null.
     */
    public String getDisp_ModuleI18N()
    {
        if ("request".equals(this.getModule())) {
            return "sdp.project.taskattribute.module.request";
        }
        else if ("problem".equals(this.getModule())) {
            return "sdp.project.taskattribute.module.problem";
        }
        else if ("change".equals(this.getModule())) {
            return "sdp.project.taskattribute.module.change";
        }
        else if ("general".equals(this.getModule())) {
            return "sdp.project.taskattribute.module.general";
        }
        else if ("project".equals(this.getModule())) {
            return "sdp.project.taskattribute.module.project";
        }
        else if ("milestone".equals(this.getModule())) {
            return "sdp.project.taskattribute.module.milestone";
        }
        else if ("release".equals(this.getModule())) {
            return "common.release";
        }
        else {
            return null;
        }
    }
    
    private Long actualStartTime = null;
    /**
     * "" and null clear the time, while the literal string "null" and unsupported types keep the
     * previous value. Example: with 1000 stored, "null" keeps 1000 and "" gives null.
     */
    public void setActualStartTime(Object actualStartTime)
    {
        if (actualStartTime != null && actualStartTime instanceof String && !"null".equals(actualStartTime) && !"".equals(actualStartTime)) 
        {
            this.actualStartTime = new Long((String)actualStartTime);
        }
        else if (actualStartTime instanceof Long) {
            this.actualStartTime = (Long)actualStartTime;
        }
        if (actualStartTime == null || "".equals(actualStartTime)) 
        {
            this.actualStartTime = null;
        }
    }
    
    public Long getActualStartTime()
    {
        return this.actualStartTime;
    }
    
    public String getDisp_ActualStartTime() throws Exception
    {
        return CommonUtil.getInstance().getDispTimeFromLong(this.getActualStartTime());
    }
        
    private String title;
    /**
     * A non-blank title is stored as given, without trimming. A blank or whitespace-only title is
     * not stored, and the message key becomes an SD exception, so the setter rejects it.
     */
    public void setTitle(Object title) throws Exception{
		if (title != null) {
			String attrValue = (String) title;
			if (!attrValue.trim().isEmpty()) {
				this.title = (String) title;
			}
		}
		if(title.toString().trim().length() < 1){
			throw messageUtil.constructSDException("sdp.common.titleerrormessage");
		}
    }
    
    public String getTitle(){
    	return this.title;
    }
    
    public String getDisp_Title(){
    	return this.getTitle();
    }

    private Long schedStartTime = null;
    /**
     * Same rules as setActualStartTime: "" and null clear, while the string "null" keeps the
     * previous value.
     */
    public void setSchedStartTime(Object schedStartTime)
    {
        if (schedStartTime != null && schedStartTime instanceof String && !"null".equals(schedStartTime) && !"".equals(schedStartTime)) 
        {
            this.schedStartTime = new Long((String)schedStartTime);
        }
        else if (schedStartTime instanceof Long) {
            this.schedStartTime = (Long)schedStartTime;
        }
        if (schedStartTime == null || "".equals(schedStartTime)) 
        {
            this.schedStartTime = null;
        }
    }
    
    public Long getSchedStartTime()
    {
        return this.schedStartTime;
    }
    
    public String getDisp_SchedStartTime() throws Exception
    {
        return CommonUtil.getInstance().getDispTimeFromLong(this.getSchedStartTime());
    }
    
    private Long taskID;
    /**
     * Null, "" and the string "null" all keep the previous id, so a task id is never cleared here.
     */
    public void setTaskID(Object taskID)
    {
        if (taskID != null && taskID instanceof String && !"null".equals(taskID) && !"".equals(taskID))
        {
            this.taskID = new Long((String)taskID);
        }
        else if (taskID instanceof Long)
        {
            this.taskID = (Long)taskID;
        }
    }
    
    public Long getTaskID()
    {
        return this.taskID;
    }
    
    public Long getDisp_TaskID()
    {
        return this.getTaskID();
    }
    
    private Double additionalCost = 0.0;
    /**
     * A String is parsed as Double and a Double is stored; null or "" resets to 0.0, and other
     * types such as Integer keep the previous value.
     */
    public void setAdditionalCost(Object additionalCost)
    {
        if (additionalCost != null && additionalCost instanceof String && !additionalCost.equals("")) 
        {
            this.additionalCost = new Double((String)additionalCost);
        }
        else if (additionalCost instanceof Double) {
            this.additionalCost = (Double)additionalCost;
        }
        if (additionalCost == null || "".equals(additionalCost)) 
        {
            this.additionalCost = 0.0;
        }
    }
    
    public Double getAdditionalCost()
    {
        return this.additionalCost;
    }
    
    public String getDisp_AdditionalCost()
    {
        // Formatted through the servicedesk.utils CommonUtil, a different class from the imported
        // CommonUtil.
        return com.calvodex.servicedesk.utils.CommonUtil.getDoubleAsString(getAdditionalCost());
    }
    
    private Long schedEndTime = null;
    private Long dueByTime = null;
    /**
     * Besides storing the scheduled end, passes the same raw input to setDueByTime, so dueByTime
     * follows the scheduled end without a separate setter call.
     */
    public void setSchedEndTime(Object schedEndTime)
    {
        if (schedEndTime != null && schedEndTime instanceof String && !schedEndTime.equals("")) 
        {
            this.schedEndTime = new Long((String)schedEndTime);
        }
        else if (schedEndTime instanceof Long) {
        	this.schedEndTime = new Long(schedEndTime.toString());
        }
        if (schedEndTime == null || "".equals(schedEndTime)) 
        {
            this.schedEndTime = null;
        }
        setDueByTime(schedEndTime);
    }
    
    public Long getSchedEndTime()
    {
        return this.schedEndTime;
    }
    
    /**
     * Parses its argument the same way as setSchedEndTime; null clears the due-by time.
     */
    public void setDueByTime(Object schedEndTime){
    	if(schedEndTime != null && schedEndTime instanceof String && !schedEndTime.equals(""))
    	{
    		this.dueByTime = new Long((String)schedEndTime);
    	}
    	else if (schedEndTime instanceof Long) {
    		this.dueByTime = new Long(schedEndTime.toString());
    	}
    	if (schedEndTime == null) 
    	{
            this.dueByTime = null;
        }
    }
    
    public Long getDueByTime()
    {
        return this.dueByTime;
    }
    
    public String getDisp_SchedEndTime() throws Exception
    {
        return CommonUtil.getInstance().getDispTimeFromLong(this.getSchedEndTime());
    }
    
    /**
     * Copies the actual end time and percentage into the pre-fields; setStatusID calls it just
     * before overriding both for a completed status.
     */
    private void backUpTaskCompletionProps(){
        this.preActualEndTime = getActualEndTime();
        this.prePerOfCompletion = getPerOfCompletion();
    }
    
    /**
     * Actual end time as it was just before the latest completed status was applied.
     */
    private Long preActualEndTime = null;
    public Long getPreActualEndTime(){
        return preActualEndTime;
    }
    
    private Long actualEndTime = null;
    /**
     * A String or Long is stored. For null or "", a completed task whose closing rules do not
     * demand actual_end_time gets the current time instead, and any other task gets null.
     * isCompleted reads the stored status, so the result depends on setStatusID having run first.
     */
    public void setActualEndTime(Object actualEndTime) throws Exception
    {
        if (actualEndTime != null && actualEndTime instanceof String && !actualEndTime.equals("")) 
        {
            this.actualEndTime = new Long((String)actualEndTime);
        }
        else if (actualEndTime instanceof Long) {
        	this.actualEndTime = new Long(actualEndTime.toString());
        }
        if (actualEndTime == null || "".equals(actualEndTime)) 
        {
            if(isCompleted() && !TaskClosingRulesUtil.getInstance().getMandatoryFieldsList().contains("actual_end_time")){
                this.actualEndTime = System.currentTimeMillis();
            }
            else {
                this.actualEndTime = null;
            }
        }
    }
    
    public Long getActualEndTime()
    {
        return this.actualEndTime;
    }
    
    public String getDisp_ActualEndTime() throws Exception
    {
        return CommonUtil.getInstance().getDispTimeFromLong(this.getActualEndTime());
    }

    /**
     * Percentage as it was just before the latest completed status forced it to 100.
     */
    private Integer prePerOfCompletion = 0;
    public Integer getPrePerOfCompletion(){
        return prePerOfCompletion;
    }
    
    private Integer perOfCompletion = 0;
    /**
     * Parses the percentage, with null or "" meaning 0, then forces 100 for a completed status and
     * caps anything above 100. Example: "150" becomes 100, and "40" with a completed status also
     * becomes 100.
     */
    public void setPerOfCompletion(Object perOfCompletion) throws Exception
    {
        if (perOfCompletion != null && perOfCompletion instanceof String && !perOfCompletion.equals("")) 
        {
            this.perOfCompletion = new Integer((String)perOfCompletion);
        }
        else if (perOfCompletion instanceof Integer) {
            this.perOfCompletion = (Integer)perOfCompletion;
        }
        if (perOfCompletion == null || "".equals(perOfCompletion)) 
        {
            this.perOfCompletion = 0;
        }
        // Asks TaskUtils directly rather than isCompleted, so skipCompletionStatus has no effect
        // on this override.
        if(TaskUtils.getInstance().isCompletedTask(this.statusID)){
        	this.perOfCompletion = new Integer("100");
        }
        if(this.perOfCompletion > new Integer("100")){
        	this.perOfCompletion = new Integer("100");
        }
    }
    
    public Integer getPerOfCompletion()
    {
        return this.perOfCompletion;
    }
 
    public Integer getDisp_PerOfCompletion()
    {
        return this.getPerOfCompletion();
    }
    
    private Long siteid = null;
    /**
     * "-1", "0", any case of "null", and null itself keep the previous site, so the site is never
     * cleared here.
     */
    public void setSiteid(Object siteid)
    { 
        if(siteid !=null && siteid instanceof String && !siteid.equals("-1") && !siteid.equals("0") && !((String) siteid).equalsIgnoreCase("NULL")) {
            this.siteid = new Long((String)siteid);
        }
        else if(siteid instanceof Long && siteid!=null){
            this.siteid = (Long)siteid;
        }
    }
    public Long getSiteid()
    {
        return this.siteid;
    }

    public String getDisp_Siteid() throws Exception
    {
        return ServiceDeskUtil.getInstance().getSiteName(this.getSiteid());
    }

    private Long createdBy;
    public void setCreatedBy(Object createdBy)
    {
        if (createdBy != null && createdBy instanceof String && !createdBy.equals("")) 
        {
            this.createdBy = new Long((String)createdBy);
        }
        else if(createdBy instanceof Long){
            this.createdBy = new Long(createdBy.toString());
        }
    }    
    /**
     * Falls back to the current user's id from ServiceDeskUtil when none was set; the fallback is
     * not stored, so each call asks again.
     */
    public Long getCreatedBy() throws Exception
    {
        if(this.createdBy==null)
        {
            return ServiceDeskUtil.getInstance().getUserId();
        }
        return this.createdBy;
    }

    public String getDisp_CreatedBy() throws Exception
    {
        return CommonUtil.getInstance().getDispUserName(this.getCreatedBy());
    }
        
    /**
     * Project and milestone tasks are scoped by their project, all others by their site.
     */
    public Long getScopeid() throws Exception
    {
        // For a milestone task this can trigger getProjectid's parent-project lookup on the first
        // call.
        if("project".equals(getModule()) || "milestone".equals(getModule())){
            return this.getProjectid();
        }
        return this.getSiteid();
    }
    
    private Long createdDate;
    public void setCreatedDate(Object createdDate)
    {
        if (createdDate != null && createdDate instanceof String && !createdDate.equals("")) 
        {
            this.createdDate = new Long((String)createdDate);
        }
        else if (createdDate instanceof Long) {
        	this.createdDate = new Long(createdDate.toString());
        }
    }
    
    /**
     * Without a stored date each call returns the current time without keeping it, so two calls
     * can differ.
     */
    public Long getCreatedDate()
    {
        if(this.createdDate==null)
        {
            return System.currentTimeMillis();
        }
        return this.createdDate;
    }
        
    public String getDisp_CreatedDate() throws Exception
    {
        return CommonUtil.getInstance().getDispTimeFromLong(this.getCreatedDate());
    }
    
    private String comments;
	/**
	 * A non-blank String is stored; a blank one keeps the previous comment and null clears it. The
	 * blank test casts to String.
	 */
	public void setComments(Object comments) {
		if (comments != null && !"".equals(((String) comments).trim())) {
			this.comments = comments.toString();
		}
		if (comments == null) {
			this.comments = null;
		}
	}
    public String getComments(){
    	return this.comments;
    }
    
    public String getDisp_Comments(){
    	return this.getComments();
    }
    
    /**
     * CommentUtil fetches the latest comment stored under entity type "Task" for this task id.
     */
    public String getRecentComment() throws Exception{
    	return CommentUtil.getInstance().getRecentComment("Task", this.getTaskID());
    }
    
     private Long remindBefore = 0l;
     
     public Long getRemindBefore(){
    	 return remindBefore;
     }
     
     public String getDisp_RemindBefore(){
    	return remindBefore.toString();
     }

	/**
	 * Accepts Long or a numeric String; null and other types keep the current value, which starts
	 * at 0.
	 */
	public void setRemindBefore(Object remindBefore) {
		if (remindBefore != null && remindBefore instanceof Long) {
			this.remindBefore = (Long) remindBefore;
		} else if (remindBefore != null && remindBefore instanceof String) {
			this.remindBefore = new Long((String) remindBefore);
		}
	}	
	
	private String status;
	/**
	 * A status name kept apart from statusID; null and "" keep the previous value.
	 */
	public void setStatus(Object status)
	{
		if (status!=null && status instanceof String && !"".equals(status)) 
		{
			this.status = (String)status;
		}		
	}
	
	public String getStatus()
	{
		return this.status;
	}
	
	private String fromModule;
	
	public void setFromModule(String fromModule)
    {
        this.fromModule = fromModule;
    }

    public String getFromModule()
    {
        return this.fromModule;
    }
    
    /**
     * The lists are stored as passed in, so the caller and this form share them.
     */
    private ArrayList dependsOn = null;
    public void setDependsOn(ArrayList dependsOn1)
    {
    	this.dependsOn = dependsOn1;
    }
    public ArrayList getDependsOn()
    {
        return this.dependsOn;
    }
    
    private ArrayList dependents = null;
    public void setDependents(ArrayList dependents1)
    {
    	this.dependents = dependents1;
    }
    public ArrayList getDependents()
    {
        return this.dependents;
    }
    
    private Boolean isParent = true;
    /**
     * Boolean.valueOf gives true only for the case-insensitive string "true"; any other non-empty
     * string sets false. The default is true.
     */
    public void setIsParent(Object isParent)
    {
        if (isParent != null && isParent instanceof String && !isParent.equals("")) 
        {
            this.isParent = Boolean.valueOf((String)isParent);
        }
        else if (isParent instanceof Boolean) {
            this.isParent = (Boolean)isParent;
        }
    }
    
    public Boolean getIsParent()
    {
        return this.isParent;
    }
    
    /**
     * Cache of the associated entity's owner, status, stage, title, site and trashed flag, filled
     * on the first read by any of its getters and never reloaded. Association setters therefore
     * have to run before that first read.
     */
    HashMap assocEntityDetails = null;
    private void loadAssocEntityDetails() throws Exception
    {
        // With no assocentity an empty map is cached, so every detail getter returns null.
        assocEntityDetails = this.getAssocentity()!=null ? TaskNotifyUtil.getInstance().getAssocEntityDetails(this.getAssocentity(), this.getModule()) : new HashMap();
    }
    
    public Long getAssocEntityOwner() throws Exception
    {
        if(assocEntityDetails==null){
            loadAssocEntityDetails();
        }
        return (Long)assocEntityDetails.get("Owner");
    }
    
    public String getDisp_AssocEntityOwner() throws Exception
    {
        return CommonUtil.getInstance().getDispUserName(this.getAssocEntityOwner());
    }
    
    public Long getAssocEntityStatus() throws Exception
    {
        if(assocEntityDetails==null){
            loadAssocEntityDetails();
        }
        return (Long)assocEntityDetails.get("Status");
    }
    
    /**
     * A change shows "Stage - Status" from the change stage and status definitions, and a release
     * builds the same pair from ReleaseAdminUtil's stage and status details. Projects and
     * milestones use project status names, and every other module uses the generic status name.
     * The "Stage" entry is read straight from the cache, which getAssocEntityStatus has just
     * loaded.
     */
    public String getDisp_AssocEntityStatus() throws Exception
    {
    	if("change".equals(getModule()))
    	{
    		Long status = this.getAssocEntityStatus();
        	Map changeStatusMap = AccessTheChange.getInstance().getAllStatusDefinition();
    	    Map changeStageMap = AccessTheChange.getInstance().getAllStageDefinition();
    		return changeStageMap.get(((Long)assocEntityDetails.get("Stage")))+" - "+changeStatusMap.get(status);
    	}
    	if("release".equals(getModule()))
    	{
    		Long status = this.getAssocEntityStatus();
        	return ReleaseAdminUtil.getInstance().getStageDetails(((Long)assocEntityDetails.get("Stage")),true).get("name") + " - " +ReleaseAdminUtil.getInstance().getStatusDetails(status,true).get("name");
    	}
        if("project".equals(getModule()) || "milestone".equals(getModule())){
            return CommonUtil.getInstance().getDispPorjectStatus(this.getAssocEntityStatus());
        }
        return CommonUtil.getInstance().getDispStatusName(this.getAssocEntityStatus());
    }
    
    public String getAssocEntityTitle() throws Exception
    {
        if (assocEntityDetails == null){
            loadAssocEntityDetails();
        }
        return (String) assocEntityDetails.get("Title");
    }

	public Long getAssocEntitySiteID() throws Exception
	{
		if(assocEntityDetails== null)
		{
			this.loadAssocEntityDetails();
		}
		return (Long) assocEntityDetails.get("siteID");
	}
    
    /**
     * An owner wins: a set owner gives a one-element list, otherwise the group's technicians,
     * which may be null.
     */
    public List getOwner_GroupTechs() throws Exception
    {
        List list = null;
        if(this.getOwnerID() != null){
            list= new ArrayList();
            list.add(this.getOwnerID());
        }else{
            list = this.getGroupTechnicians();
        }
        return list;
    }
    
    /**
     * Technician ids are the keys of the table HdServiceDeskUtil returns for the group; the result
     * is null when no group is set or the group has no technicians.
     */
    public List getGroupTechnicians() throws Exception
    {
        List groupTechnicians = null;
        if (this.getGroupID() != null)
        {
            Hashtable techHash = HdServiceDeskUtil.getInstance().getQueueTechnicians(this.getGroupID().toString());
            if (techHash != null && !techHash.isEmpty())
            {
                groupTechnicians = new ArrayList(techHash.keySet());
            }
        }
        return groupTechnicians;
    }
    
    /**
     * Combines the base server URL, this task's id and the helpdesk id held in MDHThreadLocal for
     * the current thread.
     */
    public String getTaskLink() throws Exception 
    {
        String url = CommonUtil.getInstance().getBaseServerURL();
        return url+"/TaskDetails.cc?TASKID="+this.getTaskID()+"&PORTALID="+ MDHThreadLocal.getHelpdesk();
    }
    
    /**
     * Builds the detail page URL for the associated entity per module. A milestone link also needs
     * the project id, which may trigger a lookup. "general" and unknown modules return an empty
     * string instead of the bare base URL.
     */
    public String getAssocEntityLink() throws Exception
    {
        String url = CommonUtil.getInstance().getBaseServerURL();
        if("request".equals(this.module)){
            url += "/WorkOrder.do?woMode=viewWO&woID="+this.getAssocentity();
        }else if("problem".equals(this.module)){
            url += "/ProblemDetails.cc?PROBLEMID="+this.getAssocentity();
        }else if("change".equals(this.module)){
            url += "/ChangeDetails.do?CHANGEID="+this.getAssocentity();
        }else if("release".equals(this.module)){
            url += "/ui/releases?entity_id="+this.getAssocentity()+"&mode=detail";
        }else if("project".equals(this.module)){
            url += "/ProjectAction.do?submitaction=ViewProject&projectid="+this.getAssocentity();
        } else if("milestone".equals(this.module)){
            url += "/MileStoneAction.do?projectid="+this.getProjectid()+"&submitaction=ViewMileStone&milestoneid="+this.getAssocentity();
        } else{
            url = "";
        }
        return url;
    }
    
    public String getProjectTitle() throws Exception
    {
    	return ProjectUtil.getInstance().getProjectTitle(this.getProjectid());
    }
    
    public String getTrimmedProjectTitle() throws Exception{
        // Cut to 50 characters by CommonUtil for compact display, as with the milestone title
        // below.
        return CommonUtil.getInstance().trimStrLength(this.getProjectTitle(),50);
    }
    
    public String getMileStoneTitle() throws Exception
    {
        return MileStoneUtil.getInstance().getMileStoneTitle(this.getMilestoneid());
    }
    
    public String getTrimmedMileStoneTitle() throws Exception{
        return CommonUtil.getInstance().trimStrLength(this.getMileStoneTitle(),50);
    }
    
    /**
     * Stored and returned as given; nothing in this class sets it.
     */
    Long prevOwner = null;
    public Long getPreviousOwner() throws Exception 
    {
        return prevOwner;
    }
    public void setPreviousOwner(Long ownerid) throws Exception 
    {
        this.prevOwner = ownerid;
    }
    
    /**
     * Holds the schedule and actual-end day differences, computed once; the request passed on
     * later calls is not used again.
     */
    HashMap diffDaysMap = null;
    private void loadDiffDays(HttpServletRequest req) throws Exception
    {
    	diffDaysMap = TaskUtils.getInstance().getTaskDiffDays(this.getSchedEndTime(),this.getActualEndTime(),req);
    }
    
    /**
     * Returns the "scheduleDiff" entry, or a new two-element array of nulls when it is absent, so
     * callers can read both slots.
     */
    public String[] getScheduleEndDiffDays( HttpServletRequest req) throws Exception
    {
        if (diffDaysMap == null)
        {
        	loadDiffDays(req);
        }
        String[] diff =  (String[])diffDaysMap.get("scheduleDiff");
        if (diff == null)
        {
            diff = new String[2];
        }
        return diff;
    }
    
    public String getStatusColor() throws Exception
    {
        return ProjectUtil.getInstance().getProjectColorCodes("status", this.getStatusID());
    }
    
    public String getPriorityColor() throws Exception
    {
        return ProjectUtil.getInstance().getProjectColorCodes("priority", this.getPriority());
    }
    
    /**
     * Caches the scope decision of isTaskEditable after its first computation.
     */
    Boolean taskEditable = null;
    /**
     * With applyScope false the task is always editable. A release task is editable only when
     * ReleaseUtil's link list for the current user holds an entry named "edit" (any case), checked
     * on every call. Other tasks are blocked while their parent request is trashed, a check that
     * also runs on every call. Otherwise TaskScopeUtils decides from module, association, owners,
     * group and project, and the answer is cached.
     */
    public Boolean isTaskEditable() throws Exception
    {
        if(!getApplyScope())
        {
            return true;
        }
        if ("release".equals(getModule()))
        {
        	JSONArray linkArray = ReleaseUtil.getInstance().getReleaseTaskLinks(taskID, this.getAssocentity(), ServiceDeskUtil.getInstance().getUserId());
			Iterator itr = linkArray.iterator();
    	    JSONObject temp = null;   
    	    while (itr.hasNext())
    	    { 
    	    	temp = (JSONObject) itr.next();
    	    	if(temp.getString("name").equalsIgnoreCase("edit"))
    	    	{
    	    		return true;
    	    	}
    	    }
    	    return false;
        }
        else
        {
	        if(isParentRequestTrashed())
	        {
	        	return false;
	        }
	        else if(taskEditable==null)
	        {
	        	taskEditable = TaskScopeUtils.getInstance().isAllowedToEditTask(getModule(),getAssocentity(),getAssocEntityOwner(),getGroupID(),getOwnerID(),getProjectid());
	        }
	        return taskEditable;
        }
    }
    
    Boolean taskDeletable = null;
    /**
     * Mirrors isTaskEditable: a release needs a "delete" link for the current user, a trashed
     * parent request blocks, and otherwise the TaskScopeUtils answer is cached in taskDeletable.
     */
    public Boolean isTaskDeletable() throws Exception
    {
        if ("release".equals(getModule()))
        {
        	JSONArray linkArray = ReleaseUtil.getInstance().getReleaseTaskLinks(taskID, this.getAssocentity(), ServiceDeskUtil.getInstance().getUserId());
        	Iterator itr = linkArray.iterator();
    	    JSONObject temp = null;
    	    while (itr.hasNext())
    	    { 
    	    	temp = (JSONObject) itr.next();
    	    	if(temp.getString("name").equalsIgnoreCase("delete"))
    	    	{
    	    		return true;
    	    	}
    	    }
    	    return false;
        }
        else
        {
	    	if(isParentRequestTrashed())
	        {
	        	return false;
	        }
	        else if(taskDeletable==null)
	        {
	        	taskDeletable = TaskScopeUtils.getInstance().isAllowedToDeleteTask(getModule(),getAssocentity(),getAssocEntityOwner(),getGroupID(),getOwnerID(),getProjectid());
	        }
	        
	        return taskDeletable;
        }
    }
    
    /**
     * Starts true; set false to make isTaskEditable return true without checking scope.
     */
    private Boolean applyScope = true;

    public Boolean getApplyScope() {
        return applyScope;
    }

    public void setApplyScope(Boolean applyScope) {
        this.applyScope = applyScope;
    }
    
    private Boolean siteVisit = false;
    /**
     * Any non-null value whose string form is not "false" in any case counts as true, e.g. "on" or
     * "1"; null gives false. setIsOverDue and setIsEscalated use the same rule.
     */
    public void setSiteVisit(Object siteVisit){
    	if(siteVisit != null && !"false".equalsIgnoreCase(siteVisit.toString())){
    		this.siteVisit = true;
    	}
    	else{
    		this.siteVisit = false;
    	}
    }
    
    public Boolean getSiteVisit(){
    	return siteVisit;
    }
    
    public String getDisp_SiteVisit(){
    	String siteVisit = "no";
    	if(this.siteVisit){
    		siteVisit = "yes";
    	}
        return siteVisit;
    }
    
    private Boolean isOverDue = false;
    public Boolean getIsOverDue()
    {
        return this.isOverDue;
    }
    public String getDisp_IsOverDue()
    {
        return this.getIsOverDue().toString();
    }
    public void setIsOverDue(Object isOverDue)
    {
        if (isOverDue != null && !"false".equalsIgnoreCase(isOverDue.toString())) { this.isOverDue = true; }
        else {
            this.isOverDue = false;
        }
    }
    
    private Boolean isEscalated = false;
    public Boolean getIsEscalated()
    {
        return this.isEscalated;
    }
    public void setIsEscalated(Object isEscalated)
    {
        if (isEscalated != null && !"false".equalsIgnoreCase(isEscalated.toString())) { this.isEscalated = true; }
        else {
            this.isEscalated = false;
        }
    }
    
    private Long estimatedEffortDays = 0l;
	/**
	 * Accepts a numeric String or a Long; null or "" resets to 0, and the hours and minutes
	 * setters follow the same rule.
	 */
	public void setEstimatedEffortDays(Object estimatedEffortDays)
	{
		if (estimatedEffortDays!=null && estimatedEffortDays instanceof String && !"".equals(estimatedEffortDays)) 
		{
			this.estimatedEffortDays = new Long((String)estimatedEffortDays);
		}
		else if (estimatedEffortDays!=null && estimatedEffortDays instanceof Long)
		{
			this.estimatedEffortDays = (Long) estimatedEffortDays;
		}
        if (estimatedEffortDays == null || "".equals(estimatedEffortDays)) 
        {
        	this.estimatedEffortDays = 0l;
        }
	}
	public Long getEstimatedEffortDays()
	{
		return this.estimatedEffortDays;
	}
	public String getDisp_EstimatedEffortDays() throws Exception {
        // TaskUtils builds the display string from all three parts, selecting the days form; the
        // hours, minutes and combined getters pass "hours", "minutes" or null instead.
        return TaskUtils.getInstance().getEstimatedEffortDisplayString(getEstimatedEffortDays(),getEstimatedEffortHours(),getEstimatedEffortMinutes(),"days");
    }
	
	private Long estimatedEffortHours = 0l;
	public void setEstimatedEffortHours(Object estimatedEffortHours)
	{
		if (estimatedEffortHours!=null && estimatedEffortHours instanceof String && !"".equals(estimatedEffortHours)) 
		{
			this.estimatedEffortHours = new Long((String)estimatedEffortHours);
		}
		else if (estimatedEffortHours!=null && estimatedEffortHours instanceof Long)
		{
			this.estimatedEffortHours = (Long) estimatedEffortHours;
		}
        if (estimatedEffortHours == null || "".equals(estimatedEffortHours)) 
        {
        	this.estimatedEffortHours = 0l;
        }
	}
	public Long getEstimatedEffortHours()
	{
		return this.estimatedEffortHours;
	}
	public String getDisp_EstimatedEffortHours() throws Exception {
        return TaskUtils.getInstance().getEstimatedEffortDisplayString(getEstimatedEffortDays(),getEstimatedEffortHours(),getEstimatedEffortMinutes(),"hours");
    }
	
	private Long estimatedEffortMinutes = 0l;
	public void setEstimatedEffortMinutes(Object estimatedEffortMinutes)
	{
		if (estimatedEffortMinutes!=null && estimatedEffortMinutes instanceof String && !"".equals(estimatedEffortMinutes)) 
		{
			this.estimatedEffortMinutes = new Long((String)estimatedEffortMinutes);
		}
		else if (estimatedEffortMinutes!=null && estimatedEffortMinutes instanceof Long)
		{
			this.estimatedEffortMinutes = (Long) estimatedEffortMinutes;
		}
        if (estimatedEffortMinutes == null || "".equals(estimatedEffortMinutes)) 
        {
        	this.estimatedEffortMinutes = 0l;
        }
	}
	public Long getEstimatedEffortMinutes()
	{
		return this.estimatedEffortMinutes;
	}
	public String getDisp_EstimatedEffortMinutes() throws Exception {
		return TaskUtils.getInstance().getEstimatedEffortDisplayString(getEstimatedEffortDays(),getEstimatedEffortHours(),getEstimatedEffortMinutes(),"minutes");
    }	
	private Long estimatedEffort = 0l;
	/**
	 * Unlike the three parts, null clears this value to null and an empty string is parsed. Its
	 * display getter is built from the parts and does not read this field.
	 */
	public void setEstimatedEffort(Object estimatedEffort)
	{
		if (estimatedEffort!=null && estimatedEffort instanceof String) 
		{
			this.estimatedEffort = new Long((String)estimatedEffort);
		}
		else if (estimatedEffort instanceof Long)
		{
			this.estimatedEffort = (Long) estimatedEffort;
		}
        if (estimatedEffort == null)
        {
        	this.estimatedEffort = null;
        }
	}
	public Long getEstimatedEffort()
	{
		return this.estimatedEffort;
	}
	public String getDisp_EstimatedEffort() throws Exception {
		return TaskUtils.getInstance().getEstimatedEffortDisplayString(getEstimatedEffortDays(),getEstimatedEffortHours(),getEstimatedEffortMinutes(),null);
    }
	
	private Boolean isEstimationChanged = false;
    public void setIsEstimationChanged(Boolean isEstimationChanged)
    {
        this.isEstimationChanged = isEstimationChanged;
    }
    public Boolean getIsEstimationChanged()
    {
        return this.isEstimationChanged;
    }
    
    private Boolean markedToDelete = false;
    public void setMarkedToDelete(Boolean markedToDelete)
    {
        this.markedToDelete = markedToDelete;
    }
    public Boolean getMarkedToDelete()
    {
        return this.markedToDelete;
    }
    
    private Long markedTechnicianID = null;
    /**
     * Same rules as setOwnerID: "-1", "0" and "" keep the previous id and null clears it.
     */
    public void setMarkedTechnicianID(Object markedTechnicianID)
    {
        if(markedTechnicianID !=null && markedTechnicianID instanceof String && !markedTechnicianID.equals("-1") && !markedTechnicianID.equals("0") && !markedTechnicianID.equals("")) {
            this.markedTechnicianID = new Long((String)markedTechnicianID);
        }
        else if(markedTechnicianID instanceof Long && markedTechnicianID!=null){
            this.markedTechnicianID = (Long)markedTechnicianID;
        }
        if (markedTechnicianID == null) {
            this.markedTechnicianID = null;
        }
    }

    public Long getMarkedTechnicianID()
    {
        return this.markedTechnicianID;
    }
    
    public String getDisp_MarkedTechnicianID() throws Exception
    {
        return CommonUtil.getInstance().getDispUserName(this.getMarkedTechnicianID());
    }

    private Long markedGroupID = null;
    /**
     * "-1" keeps the previous group while the String "0" clears it, as in setGroupID.
     */
    public void setMarkedGroupID(Object markedGroupID)
    {
        if(markedGroupID !=null && markedGroupID instanceof String && !markedGroupID.equals("-1") && !markedGroupID.equals("0")) {
            this.markedGroupID = new Long((String)markedGroupID);
        }
        else if(markedGroupID instanceof Long && markedGroupID!=null)
        {
            this.markedGroupID = (Long)markedGroupID;
        }
        if (markedGroupID == null || "0".equals(markedGroupID)) 
        {
            this.markedGroupID = null;
        }
    }

    public Long getMarkedGroupID()
    {
        return this.markedGroupID;
    }
    
    public String getDisp_MarkedGroupID() throws Exception
    {
        return CommonUtil.getInstance().getDispGroupName(this.getMarkedGroupID());
    }

    /**
     * True when either a marked group or a marked technician is present.
     */
    public Boolean getIsGroupTechMarked()
    {
    	if(this.getMarkedGroupID() == null && this.getMarkedTechnicianID() == null)
    	{
    		return false;
    	}
    	return true;
    }   
    
    
    /**
     * Shown when a group or technician is already marked, or when the task has neither owner nor
     * group; an assigned, unmarked task hides it.
     */
    public Boolean getShowMarkAssignOption(){
    	
    	if(getIsGroupTechMarked())
    	{
    		return true;
    	}
    	else if(getGroupID() == null && getOwnerID() == null)
    	{
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * A task counts as triggered once it has a scheduled start and either an owner or a group.
     */
    public Boolean isTaskTriggered(){
    	if(getSchedStartTime()!=null && (getOwnerID()!=null || getGroupID()!=null) ){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Only request tasks read the trashed flag from the cached details; other modules answer
     * false.
     */
    public Boolean isParentRequestTrashed() throws Exception
    {
    	if("request".equals(getModule()))
    	{
    	    if(assocEntityDetails==null){
    	        loadAssocEntityDetails();
    	    }
    	    return (Boolean) assocEntityDetails.get("TrashedRequest");
    	}
    	return  false;
    }
    
    /**
     * Public and static, so all instances share it; Arrays.asList returns a fixed-size list view
     * backed by the array.
     */
    public static String[] dateAttributes={};
    public List<String> getDateAttributes() throws Exception
    {
    	List<String> dateAtts = Arrays.asList(dateAttributes);
    	return dateAtts;
    }
    
    /**
     * Names of the time properties held as long values, matching the getter and setter names
     * without their get or set prefix.
     */
    public static String[] dateTimeAttributes={"ActualStartTime","SchedStartTime","SchedEndTime","ActualEndTime","CreatedDate"};
    public List<String> getDateTimeAttributes() throws Exception
    {
       	List<String> dateTimeAtts = Arrays.asList(dateTimeAttributes);
       	return dateTimeAtts;
    }
    
    /**
     * With skipCompletionStatus, any status that HdServiceDeskUtil does not report as pending
     * counts as completed; otherwise TaskUtils' completed-status test decides.
     */
    public Boolean isCompleted() throws Exception{
        if(getSkipCompletionStatus()){
            return !HdServiceDeskUtil.getInstance().getIsPending(getStatusID());
        }
        return TaskUtils.getInstance().isCompletedTask(getStatusID());
    }
    
    private boolean skipCompletionStatus = false;
    public void setSkipCompletionStatus(boolean skipCompletionStatus){
        this.skipCompletionStatus = false;
    }
    public boolean getSkipCompletionStatus(){
        return this.skipCompletionStatus;
    }
    
    /**
     * Adding attachments follows the edit permission and deleting them follows the delete
     * permission.
     */
    public Boolean isAllowedToAddAttachment() throws Exception{
        return isTaskEditable();
    }
    public Boolean isAllowedToDeleteAttachment() throws Exception{
        return isTaskDeletable();
    }
    
    public Boolean getHasWorkLog() throws Exception{
        return WorkLogUtil.getInstance().hasWorkLogForTask(getTaskID());
    }
    
    /**
     * Passes this whole form, so closing rules can read any of its fields.
     */
    public Boolean canCompleteTask() throws Exception{
        return TaskClosingRulesUtil.getInstance().canCompleteTask(this);
    }
    
    public JSONObject getRecentCommentAsJson() throws Exception{
    	return CommentUtil.getInstance().getRecentCommentAsJson("Task", this.getTaskID());
    }
    
    //Maps each attribute key to the name of the getter that supplies its value
    public Map getAttributeGettersMap() throws Exception{
        HashMap attributesMap = new HashMap();
        attributesMap.put("id", "getDisp_TaskID");
        attributesMap.put("scheduled_start_time","getSchedStartTime");
        attributesMap.put("scheduled_end_time", "getSchedEndTime");
        attributesMap.put("actual_start_time","getActualStartTime" );
        attributesMap.put("actual_end_time", "getActualEndTime");
        attributesMap.put("created_date", "getCreatedDate");
        attributesMap.put("created_by", "getCreatedBy");
        attributesMap.put("additional_cost", "getDisp_AdditionalCost");
        attributesMap.put("percentage_completion", "getDisp_PerOfCompletion");
        attributesMap.put("estimated_effort_days", "getDisp_EstimatedEffortDays");
        attributesMap.put("estimated_effort_hours", "getDisp_EstimatedEffortHours");
        attributesMap.put("estimated_effort_minutes", "getDisp_EstimatedEffortMinutes");
        attributesMap.put("task_type", "getTaskType");
        attributesMap.put("marked_owner","getMarkedTechnicianID" );
        attributesMap.put("marked_group", "getMarkedGroupID");
        attributesMap.put("comment", "getRecentCommentAsJson");
        attributesMap.put("title", "getDisp_Title");
        attributesMap.put("description", "getDisp_Description");
        attributesMap.put("status", "getStatusID");      
        attributesMap.put("priority", "getPriority");
        attributesMap.put("owner","getOwnerID" );
        attributesMap.put("group", "getGroupID"); 
        attributesMap.put("email_before", "getDisp_RemindBefore");
        attributesMap.put("overdue", "getDisp_IsOverDue");
        attributesMap.put("associated_entity","getModule" );
        attributesMap.put("parent_properties","getDisp_ParentProperties");
        String module = getModule();
        if ("request".equals(module)){
            attributesMap.put("request", "getRequestPropsJson");
        }
        if ("change".equals(module)){
            attributesMap.put("change", "getChangeid");
        }
        if ("problem".equals(module)){
            attributesMap.put("problem", "getProblemid");
        }
        if("project".equals(module)){
        	attributesMap.put("project","getProjectid" );
        }
        if("milestone".equals(module)){
        	attributesMap.put("project","getProjectid" );
        	attributesMap.put("milestone","getMilestoneid" );
        }
        attributesMap.put("account","getDisp_AccountId" );
        if ("release".equals(module)){
            attributesMap.put("release", "getReleaseid");
        }
        attributesMap.put("template", "getTemplateID");
        return attributesMap;
    }
    
    private String dependencyTitle;
    
    public void setDependencyTitle(String title){
    	this.dependencyTitle = title;
    }
    
    public String getDisp_DependencyTitle(){
    	return this.dependencyTitle;
    }
    
    private Long dependencyId;
    
    public void setDependencyId(Long id){
    	this.dependencyId = id;
    }
    
    public Long getDisp_DependencyId(){
    	return this.dependencyId;
    }
    
    /**
     * Starts at 0; getDisp_AccountId shows "-" for 0 or null, otherwise the name from MSPFactory's
     * account utility.
     */
    private Long accountId = 0l;
	private Long templateId;
    
    public Long getAccountId() throws Exception{
    	return accountId;
    	
    }
    
    public String getDisp_AccountId() throws Exception{
    	Long accId = getAccountId();
    	if(accId==null || accId==0l){
    		return "-";
    	}
    	return MSPFactory.getAccountUtil().getAccountName(accId);
    }
    /**
     * Parses the value's string form, so a non-numeric value throws NumberFormatException; null
     * resets to 0.
     */
    public void setAccountId(Object accountId) throws Exception{
    	if(accountId != null){
    		this.accountId = Long.parseLong(accountId.toString());
    }
    	else{
    		this.accountId = 0l;
    	}
    }
    
    /**
     * A String id or a Long sets the template and marks the task as coming from one; "-1" or null
     * clears both. The strings "null" and "" and other types leave the template and the flag
     * unchanged.
     */
    public void setTemplateID(Object templateId){
		if (templateId instanceof String && !"null".equals(templateId) && !"".equals(templateId) && !"-1".equals(templateId)) {
			this.templateId = new Long((String) templateId);
			this.setIsFromTemplate(true);
		} else if (templateId instanceof Long) {
			this.templateId = (Long) templateId;
			this.setIsFromTemplate(true);
		} else if(templateId instanceof String && "-1".equals(templateId) || templateId == null){
			this.templateId = null;
			this.setIsFromTemplate(false);
		}
	}
    
    public Long getTemplateID()
	{
		return this.templateId;
	}
	
	public Long getDisp_TemplateID()
	{
		return this.getTemplateID();
	}
	
	/**
	 * Takes every attribute key except parent_properties and comment, has getFormAsJson read their
	 * values, and lets CustomTriggerUtil rewrite the values for entity type "task". Keys come from
	 * a HashMap, so their order is not fixed.
	 */
	public JSONObject getTransformedJSON() throws Exception {
		List<String> fields = new ArrayList(getAttributeGettersMap().keySet());
		fields.remove("parent_properties");
		fields.remove("comment");
		return CustomTriggerUtil.getInstance().replaceValuesWithJSON("task", getFormAsJson(fields));
	}
	
	/**
	 * Starts false and is only stored and returned by this class.
	 */
	private Boolean isTriggered = false;
	
	public Boolean getIsTriggered(){
		return isTriggered;
	}
	
	public void setIsTriggered(Boolean isTriggered){
		this.isTriggered = isTriggered;
	}
}
