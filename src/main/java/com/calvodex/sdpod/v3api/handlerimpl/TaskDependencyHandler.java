/*
 * Serves task-dependency rows, each a parent and child task pair in Task_Dependencies, through the
 * v3 API, either under a task or under a container such as a project, release or milestone.
 * isAuthorized picks an access rule by parent entity and operation, using TaskHandler checks or
 * release stage rights. applyScopingRulesForSelectQuery limits listed rows to dependencies that
 * touch tasks visible under that parent. convertToDO and the add history read the parent_task and
 * child_task beans from the request's transient values, so those must already be set. Delete
 * history instead reads the bean in the request's authInfo.oldBean.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.tasks.TaskDependencyUtils;
import com.adventnet.servicedesk.tasks.TaskScopeUtils;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.TaskBean;
import com.calvodex.sdpod.v3api.bean.TaskDependencyBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.release.utils.ReleaseAuthUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskDependencyHandler extends DefaultEntityHandler {

    /**
     * These keys name both the request transient values and the sub-beans held inside a
     * TaskDependencyBean.
     */
    private static final String PARENT_TASK="parent_task";
    private static final String CHILD_TASK="child_task";

    public TaskDependencyHandler(Entity entity) {
        super(entity);
    }

    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        NavigationInfo navigationInfo = info.parentInfo;
        // Under a task path, meaning any descendant of base_task, only GET can pass, and only if
        // the default role check also passes; adds and deletes must come through a container path.
        if(navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("base_task"))) {
            return info.originalEntityOperation.equals(EntityOperation.GET) && super.isAuthorized(info,definedRoles,eob,apiRequest);
        }
        // For container parents, the matching task entity supplies the TaskHandler whose rules
        // decide reads.
        Entity taskEntity=TaskUtil.getTaskEntity(navigationInfo.getParentEntity());
        TaskHandler taskHandler=(TaskHandler)taskEntity.getHandlerInstance();
        switch(info.originalEntityOperation)
        {
		case ADD:
        case DELETE:
            // On release paths, edit rights are per stage, and the stage id comes from the request
            // body's "stage" object; if that object is missing, getJSONObject throws instead of
            // returning false.
            if("releases".equals(apiRequest.firstTokenInPath)) {
                Long stageId = apiRequest.inputData.getInputJSON().getJSONObject("stage").getLong("id");
                EntityBeanObject releaseBean = EntityBeanUtil.getTempObject(Entity.getByName("release"),navigationInfo.getParentId());
                return ReleaseAuthUtil.getInstance().canEditStage(releaseBean, stageId, ServiceDeskUtil.getInstance().getUserId());
            }
            // The container's id is passed in both the second and last positions; this branch
            // checks edit rights on the container, not on either task.
            return TaskScopeUtils.getInstance().isAllowedToEditTask(navigationInfo.getParentEntity().getName(),navigationInfo.getParentId(),null,null,navigationInfo.getParentId());
        case GET:
			// The auth info is built as for a GET on the task entity, so TaskHandler applies its
			// own task rules to this request.
			AuthInfo taskAuthInfo=APIFrameworkUtil.getAuthInfoForCustomOperation(taskEntity,EntityOperation.GET,apiRequest.navigationInfo,null,info.isGetList);
			// A list is checked once, without a bean; per-row filtering then comes from
			// applyScopingRulesForSelectQuery.
			if(info.isGetList) {
                return taskHandler.isAuthorized(taskAuthInfo,definedRoles,null,apiRequest);
            }
            else {
                // readable if either task of the dependency is readable
                TaskDependencyBean taskDependencyBean = (TaskDependencyBean) eob;
                TaskBean parentTaskBean = (TaskBean)taskDependencyBean.getEntityBeanObject(PARENT_TASK);
                TaskBean childTaskBean = (TaskBean)taskDependencyBean.getEntityBeanObject(CHILD_TASK);
                return taskHandler.isAuthorized(taskAuthInfo, definedRoles, parentTaskBean, apiRequest) || taskHandler.isAuthorized(taskAuthInfo, definedRoles, childTaskBean, apiRequest);
            }
            // Any operation other than ADD, DELETE or GET reaches the final return false.
            default:
            break;
        }
        return false;
    }

    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        TaskBean parentTask= (TaskBean)apiRequest.getTransientValue(PARENT_TASK);
        TaskBean childTask= (TaskBean)apiRequest.getTransientValue(CHILD_TASK);
        // triggers the child task once it no longer waits on an uncompleted parent
        if(parentTask.isCompleted() && childTask.isPending() && !TaskDependencyUtils.getInstance().hasUnCompletedParentTask(childTask.getId(),false)) {
            Entity taskEntity=TaskUtil.getTaskEntity(apiRequest.navigationInfo.getParentEntity());
            // The path is cut at "task_dependencies", so "/projects/5/task_dependencies" with
            // child 9 gives "/projects/5/tasks/9/trigger"; reqPath must contain that token, or
            // indexOf returns -1 and substring throws.
            String reqPath = apiRequest.reqPath.substring( 0, apiRequest.reqPath.indexOf("task_dependencies") ) + "tasks/"+childTask.getId()+"/trigger";
            SDPAPIUtil.invokeConvenienceOperation(taskEntity.getName(), childTask.getId() , reqPath , EntityOperation.UPDATE , null , apiRequest.userId ,  null,null , true , false , false , true,null,false);
        }
        // The default conversion of the dependency itself runs after any trigger.
        return super.convertToDO(apiRequest);
    }

    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
        // The dependency's own id is stored under this entity's name so the history calls below
        // can include it.
        entityIDMap.put(entity.getName(),(Long)id);
        APIHandler handler;
        // History goes through the project handler when a project id is in the map, otherwise
        // through the task handler.
        if(entityIDMap.containsKey("project")) {
            handler=Entity.getByName("project").getHandlerInstance();
        }
        else {
            handler=Entity.getByName("task").getHandlerInstance();
        }
        if(operation.equals("add")) {
            if (handler instanceof DefaultEntityHandler) {
                TaskBean parentTask = (TaskBean) APIContext.getAPIRequest().getTransientValue(PARENT_TASK);
                TaskBean childTask = (TaskBean) APIContext.getAPIRequest().getTransientValue(CHILD_TASK);
                // The "task" entry is overwritten before each call: first it holds the parent's id
                // while the child bean is passed, then the child's id while the parent bean is
                // passed.
                entityIDMap.put("task", parentTask.getId());
                ((DefaultEntityHandler)handler).addHistoryForChildOperation(info.getParentId(), entity, "ADD_Parent_"+info.getParentEntity().getName()+"TaskDependency" , desc, childTask, childDO, entityIDMap);
                entityIDMap.put("task", childTask.getId());
                ((DefaultEntityHandler)handler).addHistoryForChildOperation(info.getParentId(), entity, "ADD_Child_"+info.getParentEntity().getName()+"TaskDependency" , desc, parentTask, childDO, entityIDMap);
            }
        } else if(operation.equals("delete")) {
            if (handler instanceof DefaultEntityHandler) {
                // On delete, both tasks come from the bean loaded for the authorization check,
                // because the dependency row is being removed; each history names the other, as on add.
                TaskDependencyBean dependencyBean=(TaskDependencyBean) APIContext.getAPIRequest().authInfo.oldBean;
                // The ids come from the old bean's stored parent and child ids, in the same
                // parent-then-child order as on add.
                entityIDMap.put("task", dependencyBean.getParentTaskId());
                ((DefaultEntityHandler)handler).addHistoryForChildOperation(info.getParentId(), entity, "DELETE_Parent_"+info.getParentEntity().getName()+"TaskDependency" , desc, dependencyBean.getEntityBeanObject(CHILD_TASK), childDO, entityIDMap);
                entityIDMap.put("task", dependencyBean.getChildTaskId());
                ((DefaultEntityHandler)handler).addHistoryForChildOperation(info.getParentId(), entity, "DELETE_Child_"+info.getParentEntity().getName()+"TaskDependency" , desc, dependencyBean.getEntityBeanObject(PARENT_TASK), childDO, entityIDMap);
            }
        }
    }

    /**
     * Deletes the one dependency the bean names, its parent and child task, as its history tells;
     * the parent task's other dependencies stay.
     */
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        TaskDependencyBean dependencyBean=(TaskDependencyBean) entityJSON;
        // Both ids are and-ed in one criteria and the rows are removed directly through
        // DataAccess.
        Criteria crit=new Criteria(new Column("Task_Dependencies","TASKID"),dependencyBean.getParentTaskId(),0);
        crit=crit.and(new Criteria(new Column("Task_Dependencies","CHILD_TASKID"),dependencyBean.getChildTaskId(),0));
        DataAccess.delete(crit);
    }

    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
        NavigationInfo navInfo=APIContext.getNavigationInfo();
        // With no navigation info, no scoping is added and the query keeps whatever criteria it
        // already had.
        if(navInfo==null) {
            return;
        }
        Entity parentEntity=navInfo.getParentEntity();
        Long parentID = navInfo.getParentId();
        // Under a task, setCriteria replaces any existing criteria with rows where that task is
        // either the parent or the child.
        if(parentEntity.isDescendantOf(Entity.getByName("base_task")))
        {
            Criteria crit=new Criteria(new Column("Task_Dependencies","CHILD_TASKID"),parentID,0);
            crit=crit.or(new Criteria(new Column("Task_Dependencies","TASKID"),parentID,0));
            query.setCriteria(crit);
            return;
        }
        Entity taskEntity=TaskUtil.getTaskEntity(parentEntity);
        TaskHandler handler=(TaskHandler) taskEntity.getHandlerInstance();
        Field relationshipField = EntityFields.getRelationshipField(taskEntity,parentEntity);
        // The task entity must have a relationship field to the parent entity, or SDPAPIException
        // 4004 is thrown before any query is built.
        if(relationshipField == null)
        {
            throw new SDPAPIException(4004);
        }
        // The subquery selects the ids of tasks visible under the parent; every other table of the
        // task entity is joined onto TaskDetails so the task handler's scoping criteria can refer
        // to their columns.
        SelectQuery scopingSubQuery= new SelectQueryImpl(Table.getTable("TaskDetails"));
        scopingSubQuery.addSelectColumn(Column.getColumn("TaskDetails", "TASKID"));
        for (String tableName : taskEntity.getAllTables()) {
            if (!tableName.equals("TaskDetails")) {
                QueryConstructor.addJoin(scopingSubQuery,tableName, QueryConstructor.getSuitableFK("TaskDetails",tableName),true);
            }
        }
        handler.applyScopingRulesForSelectQuery(scopingSubQuery, apiRequest);//applies the task scoping rules to the subquery
        // These filters are and-ed onto the criteria the task handler set, so that criteria must
        // be non-null here.
        if("releases".equals(apiRequest.firstTokenInPath)) {
            Long stageId = apiRequest.inputData.getInputJSON().getJSONObject("stage").getLong("id");
            Criteria stageCrit = new Criteria(Column.getColumn("ReleaseToTasks", "STAGEID"), stageId, 0);
            scopingSubQuery.setCriteria(scopingSubQuery.getCriteria().and(stageCrit));
        } else if(apiRequest.reqPath.contains("milestone")){
            Criteria mileCrit = new Criteria(Column.getColumn("TaskToProjects", "MILESTONEID"), parentID, 0);
            scopingSubQuery.setCriteria(scopingSubQuery.getCriteria().and(mileCrit));
        }

        DerivedColumn derivedCol2 = new DerivedColumn("TASKID", scopingSubQuery);

        // Outside milestones, a dependency is listed if either end is a scoped task; under a
        // milestone, both ends must be. Example: a parent in the milestone with a child outside it
        // is listed under the project but not under the milestone.
        Criteria scopingCriteria=new Criteria(Column.getColumn("Task_Dependencies","CHILD_TASKID"),derivedCol2,8);
        if (apiRequest.reqPath.contains("milestone")) {
            scopingCriteria = scopingCriteria.and(new Criteria(Column.getColumn("Task_Dependencies","TASKID"), derivedCol2, 8));
        }else{
            scopingCriteria = scopingCriteria.or(new Criteria(Column.getColumn("Task_Dependencies", "TASKID"), derivedCol2, 8));
        }
        query.setCriteria(scopingCriteria);
    }

    /**
     * Dependency rows are filtered only by applyScopingRulesForSelectQuery, so null is returned
     * here.
     */
    protected Criteria getCriteriaForRelationship(SelectQuery sq, Entity referringEntity, Long referringEntityId, Field referringField) throws SDPAPIException {
        // no relationship criteria for task dependencies
        return null;
    }
}
