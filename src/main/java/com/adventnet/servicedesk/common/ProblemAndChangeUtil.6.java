package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.problem.ProblemManagementUtil;
import com.adventnet.servicedesk.tasks.TaskSummaryUtils;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers shared by the problem and change modules: checks which mandatory close fields are still
 * empty, reads the selected close options and builds the list of user-defined field values.
 */
public class ProblemAndChangeUtil {

//This method is used for checking whether all the mandatory fields in a problem/change are entered.
//It returns the names of all the mandatory fields which are not entered.

    public ArrayList checkManFields(String module, DataObject doab, SDResourceBundle bnd) throws Exception {

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Form_Customizer"));
        sql.addSelectColumn(Column.getColumn("Form_Customizer", "*"));

        // These defaults are the Problem tables; any module other than "Change" keeps them.
        String tableName = "Problem";
        String assMapTable = "ProblemToAsset";
        String servMapTable = "ProblemToService";
        String formNameMan = "CloseProblem_Man";
        String pkColName = "PROBLEMID";
        String udfName = "Problem";

        String udfTable = "Problem_Fields";
        if ("Change".equals(module)) {
            tableName = "ChangeDetails";
            assMapTable = "ChangeToCI";
            servMapTable = "ChangeToService";
            formNameMan = "CloseChange_Man";
            pkColName = "CHANGEID";
            udfName = "Change";
            udfTable = "Change_Fields";
        }

        Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), formNameMan, 0);
        sql.setCriteria(crit);
        DataObject manDo = DataAccessUtil.getInstance().get(sql);
        // The record's own row must be in the data object, because its key is read without a null
        // check and is needed for the solution, task and worklog lookups.
        Row idRow = doab.getRow(tableName);
        Long Id = (Long) idRow.get(pkColName);
        Iterator iter = manDo.getRows("Form_Customizer");
        ArrayList<String> list = new ArrayList<>();
        // The user-defined field labels are loaded once, before the loop, and are used only to
        // name missing UDF fields.
        HashMap<String, String> udfFields = getInstance().getUDFFieldNames(udfName);
        while (iter.hasNext()) {
            Row curRow = (Row) iter.next();
            String fieldName = (String) curRow.get("FIELD_NAME");
            // MANDATORY is unboxed to a boolean, so it must never be null for a row of this form.
            boolean selected = (Boolean) curRow.get("MANDATORY");
            if (selected) {
                // Problem form rows use lowercase field names such as "root_cause", while change
                // form rows use column names such as "CATEGORYID". The two branches are not
                // interchangeable.
                if ("Problem".equals(module)) {
                    if (fieldName.equals("resolution")) {
                        // The resolution counts as missing when there are no solution details or
                        // when their description is null or empty.
                        HashMap resolMap = ProblemManagementUtil.getInstance().getSolDetails("Solution", Id);
                        if (resolMap != null) {
                            String res = (String) resolMap.get("DESCRIPTION");
                            if (res == null || res.equals("")) {
                                list.add(bnd.getString("sdp.problem.resolutiontab"));
                            }
                        } else {
                            list.add(bnd.getString("sdp.problem.resolutiontab"));
                        }
                    } else if (fieldName.equals("root_cause")) {
                        if (doab.containsTable("RootCause")) {
                            String res = (String) doab.getFirstValue("RootCause", "ROOTCAUSE");
                            if (res == null || res.equals("")) {
                                list.add(bnd.getString("sdp.problem.rootcause"));
                            }
                        } else {
                            list.add(bnd.getString("sdp.problem.rootcause"));
                        }
                    } else if (fieldName.equals("impact")) {
                        if (doab.containsTable("ProblemResolution")) {
                            if (doab.getFirstValue("ProblemResolution", "IMPACTID") == null) {
                                list.add(bnd.getString("sdp.change.impact"));
                            }
                        } else {
                            list.add(bnd.getString("sdp.change.impact"));
                        }
                    } else if (fieldName.equals("category")) {
                        if (doab.getFirstValue(tableName, "CATEGORYID") == null) {
                            list.add(bnd.getString("sdp.reportcols.mod1.categoryname"));
                        }
                    } else if (fieldName.equals("subcategory")) {
                        if (doab.getFirstValue(tableName, "SUBCATEGORYID") == null) {
                            list.add(bnd.getString("sdp.common.subcategory"));
                        }
                    } else if (fieldName.equals("item")) {
                        if (doab.getFirstValue(tableName, "ITEMID") == null) {
                            list.add(bnd.getString("sdp.common.item"));
                        }
                    } else if (fieldName.equals("priority")) {
                        if (doab.getFirstValue(tableName, "PRIORITYID") == null) {
                            list.add(bnd.getString("sdp.reports.priority"));
                        }
                    } else if (fieldName.equals("urgency")) {
                        if (doab.getFirstValue(tableName, "URGENCYID") == null) {
                            list.add(bnd.getString("sdp.itil.common.urgency"));
                        }
                    }
                    // Assets are checked on their own, so an "associated_asset" row is reported
                    // even though the chain above does not match it.
                    if (fieldName.equals("associated_asset")) {
                        if (!doab.containsTable(assMapTable)) {
                            list.add(bnd.getString("sdp.header.newasset"));
                        }
                    }
                    // This starts a new else-if chain. Services, tasks and worklog are checked
                    // independently of the category chain.
                    if (fieldName.equals("affected_service")) {
                        if (!doab.containsTable(servMapTable)) {
                            list.add(bnd.getString("sdp.change.close.serviceaffected"));
                        }
                    } else if (fieldName.equals("tasks")) {
                        // Within the Problem branch, tasks are always read from the problem
                        // mapping table.
                        String taskTableName = "ProblemToTaskDetails";
                        SelectQueryImpl tsql = new SelectQueryImpl(Table.getTable("TaskDetails"));
                        tsql.addSelectColumn(Column.getColumn("TaskDetails", "*"));
                        tsql.addSelectColumn(Column.getColumn(taskTableName, "*"));
                        Join jn = new Join("TaskDetails", taskTableName, new String[]{"TASKID"}, new String[]{"TASKID"}, 2);
                        tsql.addJoin(jn);
                        Criteria crit1 = new Criteria(Column.getColumn(taskTableName, pkColName), Id, 0);
                        Criteria crit2 = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true);
                        tsql.setCriteria(crit1.and(crit2));
                        DataObject tasksDO = DataAccessUtil.getInstance().get(tsql);
                        // Unlike the other checks, "Tasks" is reported when matching task rows
                        // exist, not when something is missing.
                        if (tasksDO.containsTable("TaskDetails")) {
                            list.add("Tasks");
                        }
                    } else if (fieldName.equals("worklog")) {
                        boolean isWorkLogAdded = WorkLogUtil.getInstance().isWorklogAddedForEntity(module, Id);
                        if (!isWorkLogAdded) {
                            list.add("WORKLOG");
                        }
                    }
                } else {

                    // Impact is tested in its own if, apart from the chain below.
                    if (fieldName.equals("IMPACTID")) {
                        if (doab.getFirstValue(tableName, "IMPACTID") == null) {
                            list.add(bnd.getString("sdp.problem.impact"));
                        }
                    }
                    if (fieldName.equals("CATEGORYID")) {
                        if (doab.getFirstValue(tableName, "CATEGORYID") == null) {
                            list.add(bnd.getString("sdp.reportcols.mod1.categoryname"));
                        }
                    } else if (fieldName.equals("SUBCATEGORYID")) {
                        if (doab.getFirstValue(tableName, "SUBCATEGORYID") == null) {
                            list.add(bnd.getString("sdp.common.subcategory"));
                        }
                    } else if (fieldName.equals("ITEMID")) {
                        if (doab.getFirstValue(tableName, "ITEMID") == null) {
                            list.add(bnd.getString("sdp.common.item"));
                        }
                    } else if (fieldName.equals("STATUSID")) {
                        if (doab.getFirstValue(tableName, "STATUSID") == null) {
                            list.add(bnd.getString("sdp.itil.common.status"));
                        }
                    } else if (fieldName.equals("PRIORITYID")) {
                        if (doab.getFirstValue(tableName, "PRIORITYID") == null) {
                            list.add(bnd.getString("sdp.reports.priority"));
                        }
                    } else if (fieldName.equals("URGENCYID")) {
                        if (doab.getFirstValue(tableName, "URGENCYID") == null) {
                            list.add(bnd.getString("sdp.itil.common.urgency"));
                        }
                    } else if (fieldName.equals("STAGEID")) {
                        if (doab.getFirstValue(tableName, "STAGEID") == null) {
                            list.add("Stage");
                        }
                    } else if (fieldName.equals("CHANGETYPEID")) {
                        if (doab.getFirstValue(tableName, "CHANGETYPEID") == null) {
                            list.add(bnd.getString("sdp.itil.common.changetype"));
                        }
                    } else if (fieldName.equals("DUEBYTIME")) {
                        // Time fields hold a long value. Null or anything not above zero counts as
                        // unset, so a stored 0 is reported as missing. A value that is not a Long
                        // would make the cast throw.
                        if (doab.getFirstValue(tableName, "DUEBYTIME") == null || (long) doab.getFirstValue(tableName, "DUEBYTIME") <= 0l) {
                            list.add("Due by Time");
                        }
                    } else if (fieldName.equals("CLOSEDTIME")) {
                        if (doab.getFirstValue(tableName, "DUEBYTIME") == null || (long) doab.getFirstValue(tableName, "DUEBYTIME") <= 0l) {
                            list.add("Due by Time");
                        }
                    } else if (fieldName.equals("SCHEDULEDSTARTTIME")) {
                        if (doab.getFirstValue(tableName, "SCHEDULEDSTARTTIME") == null || (long) doab.getFirstValue(tableName, "SCHEDULEDSTARTTIME") <= 0l) {
                            list.add("ScheduledStartTime");
                        }
                    } else if (fieldName.equals("SCHEDULEDENDTIME")) {
                        if (doab.getFirstValue(tableName, "SCHEDULEDENDTIME") == null || (long) doab.getFirstValue(tableName, "SCHEDULEDENDTIME") <= 0l) {
                            list.add("ScheduledEndTime");
                        }
                    } else if (fieldName.equals("COMPLETEDTIME")) {
                        if (doab.getFirstValue(tableName, "COMPLETEDTIME") == null || (long) doab.getFirstValue(tableName, "COMPLETEDTIME") <= 0l) {
                            list.add("Completed Time");
                        }
                    }
                    // As in the Problem branch, assets and services are only tested for the
                    // presence of any mapping row.
                    if (fieldName.equals("ASSETID")) {
                        if (!doab.containsTable(assMapTable)) {
                            list.add(bnd.getString("sdp.header.newasset"));
                        }
                    }
                    if (fieldName.equals("SERVICEID")) {
                        if (!doab.containsTable(servMapTable)) {
                            list.add(bnd.getString("sdp.change.close.serviceaffected"));
                        }
                    } else if (fieldName.equals("TASKS")) {
                        // Here the mapping table follows the module, so changes read their own
                        // task links.
                        String taskTableName = "ProblemToTaskDetails";
                        if ("Change".equals(module)) {
                            taskTableName = "ChangeToTaskDetails";
                        }
                        SelectQueryImpl tsql = new SelectQueryImpl(Table.getTable("TaskDetails"));
                        tsql.addSelectColumn(Column.getColumn("TaskDetails", "*"));
                        tsql.addSelectColumn(Column.getColumn(taskTableName, "*"));
                        Join jn = new Join("TaskDetails", taskTableName, new String[]{"TASKID"}, new String[]{"TASKID"}, 2);
                        tsql.addJoin(jn);
                        Criteria crit1 = new Criteria(Column.getColumn(taskTableName, pkColName), Id, 0);
                        Criteria crit2 = TaskSummaryUtils.getInstance().getPendingCompletedTasksCriteria(false, true);
                        tsql.setCriteria(crit1.and(crit2));
                        DataObject tasksDO = DataAccessUtil.getInstance().get(tsql);
                        if (tasksDO.containsTable("TaskDetails")) {
                            list.add("Tasks");
                        }
                    } else if (fieldName.equals("WORKLOG")) {
                        boolean isWorkLogAdded = WorkLogUtil.getInstance().isWorklogAddedForEntity(module, Id);
                        if (!isWorkLogAdded) {
                            list.add("WORKLOG");
                        }
                    }
                }

                // UDF fields are checked for both modules after the module-specific checks. The
                // match is on a substring, so any field name containing "UDF_CHAR" is included.
                // When the UDF table is absent, the field counts as missing.
                if (fieldName.indexOf("UDF_CHAR") >= 0) {
                    if (doab.containsTable(udfTable)) {
                        String val = (String) doab.getFirstValue(udfTable, fieldName);
                        if (val == null || val.equals("")) {
                            // The label is taken from the UDF name map. A column with no entry
                            // there adds null to the result.
                            list.add(udfFields.get(fieldName));
                        }
                    } else {
                        list.add(udfFields.get(fieldName));
                    }
                } else if (fieldName.indexOf("UDF_DATE") >= 0) {
                    if (doab.getFirstValue(udfTable, fieldName) == null || (long) doab.getFirstValue(udfTable, fieldName) <= 0) {
                        list.add(udfFields.get(fieldName));
                    }
                } else if (fieldName.indexOf("UDF_LONG") >= 0) {
                    if (doab.getFirstValue(udfTable, fieldName) == null) {
                        list.add(udfFields.get(fieldName));
                    }
                }
            }
        }
        // An empty list means every mandatory field is filled. Entries are either bundle labels or
        // fixed English strings.
        return list;
    }
    // Returns the optional close actions selected for a problem, keyed by field name, with their descriptions.

    public HashMap checkOptFields(String module, DataObject doab) throws Exception {
        // This always reads the problem close form's options.
        String formNameOpt = "CloseProblem_Opt";

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Form_Customizer"));
        sql.addSelectColumn(Column.getColumn("Form_Customizer", "*"));
        Criteria crit = new Criteria(Column.getColumn("Form_Customizer", "FORM_NAME"), formNameOpt, 0);
        sql.setCriteria(crit);
        DataObject optDO = DataAccessUtil.getInstance().get(sql);

        Iterator opts = optDO.getRows("Form_Customizer");
        // The result is empty when no option is selected. Unknown field names are ignored.
        HashMap optList = new HashMap();
        while (opts.hasNext()) {
            Row curRow = (Row) opts.next();
            String fieldName = (String) curRow.get("FIELD_NAME");
            // On this form the MANDATORY column marks an option as selected. It is unboxed, so it
            // must not be null.
            boolean selected = (Boolean) curRow.get("MANDATORY");
            if (selected) {
                if (fieldName.equals("PR_NOT_TECH")) {
                    optList.put("PR_NOT_TECH", "Email technicians working on incidents associated with this problem.");
                } else if (fieldName.equals("PR_NOT_REQ")) {
                    optList.put("PR_NOT_REQ", "Email all requesters affected by this problem.");
                } else if (fieldName.equals("CopyResolution")) {
                    optList.put("CopyResolution", "Copy problem resolution to all associated incidents");
                } else if (fieldName.equals("CloseIncidents")) {
                    optList.put("CloseIncidents", "Close all associated Incidents.");
                }
            }
        }
        return optList;
    }

    // Builds, for each user-defined field, a list of alias, value, column name, type and (for pick lists) the choices.
    public ArrayList getUDFValues(String module, DataObject dataObject, HttpServletRequest request) throws Exception {
        String mappingTable = "Problem_Fields";
        if (module.equals("Change")) {
            mappingTable = "Change_Fields";
        }
        // The returned object must hold both the ColumnAliases rows and the UDF_PickListValues
        // rows used below.
        DataObject obj = getColumnAliases(mappingTable);
        Row udfRow = null;

        // A null data object, or one without the mapping row, means every field starts from its
        // default value.
        if (dataObject != null) {
            udfRow = dataObject.getRow(mappingTable);
        }

        Iterator iter = obj.getRows("ColumnAliases");
        ArrayList udfFields = new ArrayList();
        while (iter.hasNext()) {
            Row current = (Row) iter.next();
            ArrayList dets = new ArrayList();
            String columnName = (String) current.get("COLUMNNAME");
            String type = (String) current.get("FIELD_TYPE");
            Object val = current.get("DEFAULT_VALUE");

            // When a stored row exists, its value replaces the default even when it is null.
            // Defaults apply only to records that have no row yet.
            if (udfRow != null) {
                if (udfRow.get(columnName) != null) {
                    val = udfRow.get(columnName);
                } else {
                    val = null;
                }
            }

            // Empty values become placeholders: date fields get 0, and every other type gets "-".
            if (val == null) {
                if (type.equals("Date/Time Field")) {
                    val = new Long(0);
                } else if (type.equals("Numeric Field")) {
                    val = "-";
                } else {
                    val = "-";
                }
            }

            // Callers read each entry by position: alias, value, column name, type, then the
            // choice list for pick lists only.
            dets.add(current.get("ALIASNAME"));
            dets.add(val);
            dets.add(columnName);
            dets.add(type);
            if (type.equals("Pick List")) {
                Criteria crit = new Criteria(Column.getColumn("UDF_PickListValues", "COLUMNNAME"), columnName, 0);
                Iterator vals = obj.getRows("UDF_PickListValues", crit);
                ArrayList list = new ArrayList();
                while (vals.hasNext()) {
                    Row vl = (Row) vals.next();
                    CommonListForm listForm = new CommonListForm();
                    // Each choice uses its stored value as both name and id.
                    listForm.setName((String) vl.get("VALUE"));
                    listForm.setId((String) vl.get("VALUE"));
                    list.add(listForm);
                }
                dets.add(list);
            }
            udfFields.add(dets);
        }

        return udfFields;
    }
}
