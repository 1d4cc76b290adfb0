package com.adventnet.servicedesk.common;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.helpdesk.util.SDUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;
import com.calvodex.servicedesk.change.CMApproval;
import com.calvodex.servicedesk.change.ChangeAdminUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProblemAndChangeUtil {

	private static Logger logger = Logger.getLogger(ProblemAndChangeUtil.class.getName());
	private DataAccessUtil dataAcc = null;

	/**
	 * Turns CAB recommendation history into list entries of [histDetails, histDiffDetails], where
	 * consecutive records sharing an action_date share one diff list.
	 */
	private void addChangeCABHistory(ArrayList list, String changeId) throws Exception {
		Long changeIdL = new Long(changeId);
		ArrayList cabHis = CMApproval.getInstance().getCABRecommendationHistory(changeIdL);
		Iterator<HashMap> itr = cabHis.iterator();
		// Starts at 0 so the first record always opens a group unless its action_date is 0.
		Long date = 0L;
		ArrayList histDiffDetails = new ArrayList();
		ArrayList mainList = new ArrayList();
		Hashtable newStages = new Hashtable(ChangeAdminUtil.getInstance().getAllStageDefinition());
		while (itr.hasNext()) {
			HashMap data = itr.next();
			HashMap statusMap = MultiLevelApprovalUtil.getApprStatusMap();
			// A stage_id missing from the stage definitions makes this throw a
			// NullPointerException.
			String stageName = newStages.get(Long.parseLong(data.get("stage_id").toString())).toString();
			String stageDisplayName = ChangeAdminUtil.getInstance().getStageDisplayName(Long.parseLong(data.get("stage_id").toString()));
			String operation = data.get("operation").toString();
			HashMap histDetails = new HashMap();
			histDetails.put("USER_NAME", SDUtil.getUserName((Long) data.get("actionBy"), " "));
			histDetails.put("USER_ID", data.get("actionBy"));
			histDetails.put("DATE", data.get("action_date"));
			histDetails.put("OPERATION", "approval_status_action");
			new Date((Long) data.get("action_date"));
			// a new group of diff entries starts whenever the action date changes
			if (!date.equals((Long) data.get("action_date"))) {
				histDiffDetails = new ArrayList();
			}
			ArrayList diffDetails = new ArrayList();
			diffDetails.add(operation);
			diffDetails.add(data.get("level_name"));
			diffDetails.add(stageDisplayName);
			diffDetails.add(stageName);
			if (operation.equals("approval_mail_sent")) {
				String navBuild = SDUtil.getUserName((Long) data.get("approver_id"), " ");
				diffDetails.add(navBuild);
				if ("Approval".equalsIgnoreCase(stageName)) {
					diffDetails.add("change.mla.history.cab.mail.sent");
				} else {
					diffDetails.add("change.mla.history.approval.mail.sent");
				}
			} else if (operation.equals("approval_status_reset")) {
				String navBuild = SDUtil.getUserName((Long) data.get("approver_id"), " ");
				diffDetails.add(navBuild);
				diffDetails.add(statusMap.get((Long) data.get("status_id")));
				diffDetails.add("change.mla.history.approval.reset");
			} else if (operation.equals("approval_level_status_change")) {
				diffDetails.add(statusMap.get((Long) data.get("status_id")));
				diffDetails.add("change.mla.history.approval.level.mail.sent");
			} else if (operation.equals("approval_action_taken")) {
				String navBuild = SDUtil.getUserName((Long) data.get("actionBy"), " ");
				diffDetails.add(navBuild);
				diffDetails.add((String) data.get("comments"));
				Long statusId = (Long) data.get("status_id");
				// Any status other than Approved, including null, is reported as rejected.
				if (MultiLevelApprovalUtil.getApprStatusId("Approved").equals(statusId)) {
					if ("Approval".equalsIgnoreCase(stageName)) {
						diffDetails.add("change.mla.history.cab.action.recommended");
					} else {
						diffDetails.add("change.mla.history.approval.action.recommended");
					}
				} else {
					if ("Approval".equalsIgnoreCase(stageName)) {
						diffDetails.add("change.mla.history.cab.action.rejected");
					} else {
						diffDetails.add("change.mla.history.approval.action.rejected");
					}
				}
			} else if (operation.equals("approval_level_action_taken")) {
				String navBuild = SDUtil.getUserName((Long) data.get("actionBy"), " ");
				diffDetails.add(navBuild);
				diffDetails.add((String) data.get("comments"));
				Long statusId = (Long) data.get("status_id");
				if (MultiLevelApprovalUtil.getApprStatusId("Approved").equals(statusId)) {
					diffDetails.add("change.mla.history.approval.level.action.approved");
				} else {
					diffDetails.add("change.mla.history.approval.level.action.rejected");
				}
			}
			// Diff row layout is operation, level name, stage display name, stage name, then
			// operation-specific values, with action_mode always last.
			diffDetails.add(data.get("action_mode"));

			histDiffDetails.add(diffDetails);
			// Same test as the reset above: the group is added to list only when it opens, and
			// later records with the same date append to that already-added diff list. Example:
			// dates 5, 5, 7 give two entries, the first holding two diff rows.
			if (!date.equals((Long) data.get("action_date"))) {
				mainList = new ArrayList();
				mainList.add(histDetails);
				mainList.add(histDiffDetails);
				list.add(mainList);
			}
			// Must run after both comparisons; updating it earlier would make every record look
			// like part of the current group.
			date = (Long) data.get("action_date");
		}
	}

	/**
	 * Builds a map from column name to its list of changes; approval operations go under
	 * "APPROVALS" and CAB actions under "APPROVALS_ACTION". Any module other than "Problem",
	 * including null, reads the change tables.
	 */
	public HashMap getHistoryByProp(String module, Long itemId) throws Exception {
		String hisTable = "ChangeHistory";
		String hisDiffTable = "ChangeHistoryDiff";
		String pkColumn = "CHANGEID";
		if (module != null && "Problem".equals(module)) {
			module = "Problem";
			hisTable = "ProblemHistory";
			hisDiffTable = "ProblemHistoryDiff";
			pkColumn = "PROBLEMID";
		}
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(hisTable));
		sql.addSelectColumn(Column.getColumn(hisTable, "HISTORYID"));
		sql.addSelectColumn(Column.getColumn(hisTable, "OPERATIONOWNERID"));
		sql.addSelectColumn(Column.getColumn(hisTable, "OPERATIONTIME"));
		sql.addSelectColumn(Column.getColumn(hisTable, "OPERATION"));

		sql.addSelectColumn(Column.getColumn(hisDiffTable, "HISTORYDIFFID"));
		sql.addSelectColumn(Column.getColumn(hisDiffTable, "COLUMNNAME"));
		sql.addSelectColumn(Column.getColumn(hisDiffTable, "PREV_VALUE"));
		sql.addSelectColumn(Column.getColumn(hisDiffTable, "CURRENT_VALUE"));
		sql.addSelectColumn(Column.getColumn(hisDiffTable, "HISTORYID"));
		sql.addJoin(new Join(hisTable, hisDiffTable, new String[]{"HISTORYID"}, new String[]{"HISTORYID"}, 2));
		// Sorting by HISTORYID keeps all diff rows of one history entry next to each other, which
		// the look-ahead loops and extra next() calls below depend on.
		sql.addSortColumn(new SortColumn(Column.getColumn(hisTable, "HISTORYID"), true));
		// itemId must not be null.
		sql.setCriteria(new Criteria(Column.getColumn(hisTable, pkColumn), new Long(itemId.longValue()), 0));
		HashMap propsMap = new HashMap();
		RelationalAPI relapi = RelationalAPI.getInstance();
		Connection conn = null;
		DataSet dHis = null;
		try {
			conn = relapi.getConnection();
			// Applied before both queries so the cursor and dObj see the same filtered rows.
			MDHSettings.getInstance().updateHelpdeskCriteria(sql);
			dHis = relapi.executeQuery(sql, conn);
			DataObject dObj = dataAcc.get(sql);// below while loop to iterate all the history related to the id
			while (dHis.next()) {
				Long ownerId, time;
				String oper;

				// Values are read by 1-based select position: 1 HISTORYID, 2 OPERATIONOWNERID, 3
				// OPERATIONTIME, 4 OPERATION, 5 HISTORYDIFFID, 6 COLUMNNAME, 7 PREV_VALUE, 8
				// CURRENT_VALUE, so reordering the addSelectColumn calls shifts every index used
				// below.
				ownerId = (Long) dHis.getValue(2);
				time = (Long) dHis.getValue(3);
				oper = (String) dHis.getValue(4);

				String columnName = (String) dHis.getValue(6);
				String prev = (String) dHis.getValue(7);
				String curr = (String) dHis.getValue(8);
				String origColumnName = columnName;
				// CI ids are stored as text; "", "NULL" and "NONE" all show as "NONE", anything
				// else must parse as a long, and a null value throws.
				if ("CIID".equals(columnName)) {
					if (prev.equals("") || prev.equals("NULL") || prev.equals("NONE")) {
						prev = "NONE";
					} else {
						prev = CMDBUtil.getInstance().getCINameToDisplay(Long.parseLong(prev));
					}
					if (curr.equals("") || curr.equals("NULL") || curr.equals("NONE")) {
						curr = "NONE";
					} else {
						curr = CMDBUtil.getInstance().getCINameToDisplay(Long.parseLong(curr));
					}
				} else if (columnName.contains("ROLEID_GRP")) {
					columnName = columnName.replace("ROLEID_GRP", "ROLEID");
				}
				if ("NULL".equals(prev)) {
					prev = "";
				}
				if ("NULL".equals(curr)) {
					curr = "";
				}

				// Matched with contains, so any operation containing this text lands here, ahead
				// of the exact approval_add check.
				if (oper.contains("approval_level_add")) {
					String approvalColumnName = "APPROVALS";
					ArrayList colList = (ArrayList) propsMap.get(approvalColumnName);
					if (colList == null) {
						colList = new ArrayList();
						propsMap.put(approvalColumnName, colList);
					}
					HashMap hisData = new HashMap();
					hisData.put("OPERATIONOWNERID", ownerId);
					hisData.put("OPERATIONTIME", time);
					hisData.put("OPERATION", oper);
					if (columnName.equalsIgnoreCase("level")) {
						hisData.put("level", curr);
					}
					if (columnName.equalsIgnoreCase("StageID")) {
						String stageDisplayName = ChangeAdminUtil.getInstance().getStageDisplayName(Long.parseLong((String)dHis.getValue(8)));
						hisData.put("stage", stageDisplayName);
					}
					// Consumes the next four rows as the rest of this add's diff rows without
					// checking next(), so an add entry is expected to have five rows in all; stage
					// values read here keep the raw CURRENT_VALUE, not a display name.
					for (int i = 0; i <= 3; i++) {
						dHis.next();
						String columnName1 = (String) dHis.getValue(6);
						if (columnName1.equalsIgnoreCase("level")) {
							hisData.put("level", (String) dHis.getValue(8));
						}
						if (columnName1.equalsIgnoreCase("name")) {
							hisData.put("name", (String) dHis.getValue(8));
						}
						if (columnName1.equalsIgnoreCase("StageID")) {
							hisData.put("stage", (String) dHis.getValue(8));
						}
					}
					colList.add(hisData);
				} else if (oper.contains("approval_level_edit")) {
					Criteria baseCriteria = new Criteria(Column.getColumn("ChangeHistoryDiff", "HISTORYID"), dHis.getValue(1), 0);
					Criteria nameCriteria = baseCriteria.and(new Criteria(Column.getColumn("ChangeHistoryDiff", "COLUMNNAME"), "name", 0));
					Criteria ruleCriteria = baseCriteria.and(new Criteria(Column.getColumn("ChangeHistoryDiff", "COLUMNNAME"), "rule", 0));
					Row nameRow = dObj.getRow("ChangeHistoryDiff", nameCriteria);
					Row ruleRow = dObj.getRow("ChangeHistoryDiff", ruleCriteria);

					String approvalColumnName = "APPROVALS";
					ArrayList colList = (ArrayList) propsMap.get(approvalColumnName);
					if (colList == null) {
						colList = new ArrayList();
						propsMap.put(approvalColumnName, colList);
					}
					HashMap hisData = new HashMap();
					hisData.put("OPERATIONOWNERID", ownerId);
					hisData.put("OPERATIONTIME", time);
					hisData.put("OPERATION", oper);

					HashMap hisData1 = new HashMap();
					hisData1.put("OPERATIONOWNERID", ownerId);
					hisData1.put("OPERATIONTIME", time);
					hisData1.put("OPERATION", oper);
					// When the name changed, both entries carry the previous name, so the rule
					// entry is still labelled by the level it belonged to.
					if (nameRow != null) {
						String curValue = (String) nameRow.getString("CURRENT_VALUE");
						String prevValue = (String) nameRow.getString("PREV_VALUE");
						String colName = (String) nameRow.getString("COLUMNNAME");
						hisData.put("name", curValue);
						hisData1.put("name", curValue);
						if (prevValue != null) {
							hisData.put("name", prevValue);
							hisData1.put("name", prevValue);
							hisData.put("column", colName);
							hisData.put("current", curValue);
							hisData.put("prev", prevValue);
							colList.add(hisData);
						}
						// The cursor moves one row per looked-up diff row so the outer loop steps
						// past the rows this edit already handled.
						dHis.next();
					}
					if (ruleRow != null) {
						String curValue = (String) ruleRow.getString("CURRENT_VALUE");
						String prevValue = (String) ruleRow.getString("PREV_VALUE");
						String colName = (String) ruleRow.getString("COLUMNNAME");
						if (prevValue != null) {
							hisData1.put("column", colName);
							hisData1.put("current", curValue);
							hisData1.put("prev", prevValue);
							colList.add(hisData1);
						}
						dHis.next();
					}
				} else if (oper.contains("approval_level_delete")) {

					String approvalColumnName = "APPROVALS";
					ArrayList colList = (ArrayList) propsMap.get(approvalColumnName);
					if (colList == null) {
						colList = new ArrayList();
						propsMap.put(approvalColumnName, colList);
					}
					HashMap hisData = new HashMap();
					hisData.put("OPERATIONOWNERID", ownerId);
					hisData.put("OPERATIONTIME", time);
					hisData.put("OPERATION", oper);

					Criteria criteria = new Criteria(Column.getColumn("ChangeHistoryDiff", "HISTORYID"), dHis.getValue(1), 0);
					Criteria nameCriteria = criteria.and(new Criteria(Column.getColumn("ChangeHistoryDiff", "COLUMNNAME"), "name", 0));
					Row row = dObj.getRow("ChangeHistoryDiff", nameCriteria);
					String colName = (String) row.getString("COLUMNNAME");
					// Every diff row of a deleted level reaches this branch, but only the row
					// whose column is "name" adds an entry, so each delete yields one entry; its
					// name and StageID rows must exist or this throws.
					if (colName.equals(columnName)) {
						String levelName = (String) row.getString("CURRENT_VALUE");
						hisData.put("level_name", levelName);

						Criteria stageCriteria = criteria.and(new Criteria(Column.getColumn("ChangeHistoryDiff", "COLUMNNAME"), "StageID", 0));
						Row stageRow = dObj.getRow("ChangeHistoryDiff", stageCriteria);
						String stageDisplayName = ChangeAdminUtil.getInstance().getStageDisplayName(Long.parseLong((String)stageRow.getString("CURRENT_VALUE")));
						hisData.put("stage", stageDisplayName);
						colList.add(hisData);
					}
				}
				else if(oper.equals("approval_add") || oper.equals("approval_delete")){
					String approvalColumnName = "APPROVALS";
					ArrayList colList = (ArrayList) propsMap.get(approvalColumnName);
					if (colList == null) {
						colList = new ArrayList();
						propsMap.put(approvalColumnName, colList);
					}
					HashMap hisData = new HashMap();
					hisData.put("OPERATIONOWNERID", ownerId);
					hisData.put("OPERATIONTIME", time);
					hisData.put("OPERATION", oper);
					if (columnName.equalsIgnoreCase("approver") || columnName.equalsIgnoreCase("level_name")) {
						hisData.put(columnName, curr);
					}
					// Consumes the next three rows as the rest of this approval's diff rows, again
					// without checking next().
					for (int i = 0; i <= 2; i++) {
						dHis.next();
						String columnName1 = (String) dHis.getValue(6);
						if (columnName1.equalsIgnoreCase("approver")) {
							hisData.put("approver", (String) dHis.getValue(8));
						}
						if (columnName1.equalsIgnoreCase("level_name")) {
							hisData.put("level_name", (String) dHis.getValue(8));
						}
						if (columnName1.equalsIgnoreCase("StageID")) {
							String stageDisplayName = ChangeAdminUtil.getInstance().getStageDisplayName(Long.parseLong((String)dHis.getValue(8)));
							hisData.put("stage", stageDisplayName);
						}
					}
					colList.add(hisData);
				}else {
					ArrayList colList = (ArrayList) propsMap.get(columnName);
					if (colList == null) {
						colList = new ArrayList();
						propsMap.put(columnName, colList);
					}
					HashMap hisData = new HashMap();
					hisData.put("OPERATIONOWNERID", ownerId);
					hisData.put("OPERATIONTIME", time);
					hisData.put("OPERATION", oper);
					hisData.put("PREV_VALUE", prev);
					hisData.put("CURRENT_VALUE", curr);
					if(columnName.contains("ROLEID_")) {
						// True only when the stored column was ROLEID_GRP.
						hisData.put("isSupGrp", origColumnName.contains("ROLEID_GRP"));
					}
					colList.add(hisData);
				}

			} // end of while loop over all history diff rows

		} catch (Exception hisEx) {
			logger.log(Level.SEVERE, "Exception occured while getting History for " + module + "ID " + itemId,hisEx);
			// Rethrown after logging; the finally block still closes the dataset and then the
			// connection.
			throw hisEx;
		} finally {
			DBUtilities.closeQuietly(dHis);
			DBUtilities.closeQuietly(conn);
		}

		// Runs after the connection is closed, for either module.
		addChangeCABHistoryPropView(propsMap, itemId);
		return propsMap;
	}

	/**
	 * Adds CAB actions as a flat list under "APPROVALS_ACTION", only when there is at least one,
	 * so callers can test for the key; unlisted operations carry just owner, time and operation.
	 */
	private void addChangeCABHistoryPropView(HashMap propsMap, Long changeId) throws Exception {
		ArrayList cabHis = new ArrayList();
		ArrayList allHis = CMApproval.getInstance().getCABRecommendationHistory(changeId);
		HashMap statusMap = MultiLevelApprovalUtil.getApprStatusMap();
		Hashtable newStages = new Hashtable(ChangeAdminUtil.getInstance().getAllStageDefinition());
		Iterator<HashMap> itr = allHis.iterator();
		while (itr.hasNext()) {
			HashMap data = itr.next();
			String stageName = newStages.get(Long.parseLong(data.get("stage_id").toString())).toString();
			String stageDisplayName = ChangeAdminUtil.getInstance().getStageDisplayName(Long.parseLong(data.get("stage_id").toString()));
			String operation = (String) data.get("operation");

			HashMap histDetails = new HashMap();
			histDetails.put("OPERATIONOWNERID", data.get("actionBy"));
			histDetails.put("OPERATIONTIME", data.get("action_date"));
			histDetails.put("OPERATION", operation);
			if (operation.equals("approval_mail_sent") || operation.equals("approval_status_reset")) {
				histDetails.put("level_name", data.get("level_name"));
				histDetails.put("approver", data.get("approver_id"));
				histDetails.put("stage", stageDisplayName);
				histDetails.put("status", statusMap.get((Long) data.get("status_id")));
			} else if (operation.equals("approval_level_status_change")) {
				histDetails.put("level_name", data.get("level_name"));
				histDetails.put("status", statusMap.get((Long) data.get("status_id")));
				histDetails.put("stage", stageDisplayName);
			} else if (operation.equals("approval_action_taken")) {
				histDetails.put("approver", data.get("approver_id"));
				histDetails.put("level_name", data.get("level_name"));
				histDetails.put("comments", data.get("comments"));
				histDetails.put("stage", stageDisplayName);
				Long statusId = (Long) data.get("status_id");
				if (MultiLevelApprovalUtil.getApprStatusId("Approved").equals(statusId)) {
					if (stageName.equalsIgnoreCase("Approval")) {
						histDetails.put("text", "change.mla.history.cab.action.recommended");
					} else {
						histDetails.put("text", "change.mla.history.approval.action.recommended");
					}
				} else {
					if (stageName.equalsIgnoreCase("Approval")) {
						histDetails.put("text", "change.mla.history.cab.action.rejected");
					} else {
						histDetails.put("text", "change.mla.history.approval.action.rejected");
					}
				}
			} else if (operation.equals("approval_level_action_taken")) {
				// Here the approver is the acting user, while approval_action_taken records
				// approver_id.
				histDetails.put("approver", data.get("actionBy"));
				histDetails.put("level_name", data.get("level_name"));
				histDetails.put("comments", data.get("comments"));
				histDetails.put("stage", stageDisplayName);
				Long statusId = (Long) data.get("status_id");
				if (MultiLevelApprovalUtil.getApprStatusId("Approved").equals(statusId)) {
					histDetails.put("text", "change.mla.history.approval.level.action.approved");
				} else {
					histDetails.put("text", "change.mla.history.approval.level.action.rejected");
				}
			}
			cabHis.add(histDetails);
		}
		if(!cabHis.isEmpty()){
			propsMap.put("APPROVALS_ACTION",cabHis);
		}
	}
	/**
	 * Maps COLUMNNAME to ALIASNAME; any module other than "Change" uses Problem_Fields, a null
	 * module throws, and a repeated COLUMNNAME keeps the last alias.
	 */
	public HashMap getUDFFieldNames(String module) throws Exception{
		String tableName = "Problem_Fields";
		if(module.equals("Change")) {
			tableName = "Change_Fields";
		}
		DataObject obj = getColumnAliases(tableName);
		Iterator iter = obj.getRows("ColumnAliases");
		HashMap<String,String> udfFields  = new HashMap();
		while(iter.hasNext()){
			Row current = (Row)iter.next();
			udfFields.put((String)current.get("COLUMNNAME"), (String)current.get("ALIASNAME"));
		}
		return udfFields;
	}
}
