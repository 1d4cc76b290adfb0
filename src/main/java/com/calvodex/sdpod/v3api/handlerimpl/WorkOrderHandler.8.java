package com.calvodex.sdpod.v3api.handlerimpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAddAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;
import com.calvodex.servicedesk.workorder.util.WorkOrderValidationUtil;

import java.util.ArrayList;
import java.util.Vector;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Work-order handler that adjusts which values a referring field may take, depending on the field,
 * the "for" context, the caller's roles and the global configuration.
 */
public class WorkOrderHandler extends DefaultEntityHandler
{
	// Narrows the allowed values of a referring field based on the request's context, user roles and configuration.
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception
	{
		// Starts from the base criteria. Most branches below narrow it with and(), and some return
		// early to replace it.
		Criteria returnCrit=baseCrit;
		String refname=referringField.getName();
		InputData inputData = apiRequest.inputData;
		if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for"))
		{
			final String forParam = inputData.getInputJSON().optString("for");
			if (forParam != null && !"".equals(forParam))
			{
				ArrayList allowedForAttributes = WorkOrderAPIUtil.getInstance().getSupportedForParamForAllowedValues();
				if (allowedForAttributes != null && allowedForAttributes.contains(forParam))
				{
					ArrayList<String> typeSpecificRoles = WorkOrderAPIUtil.getInstance().getRolesBasedOnTypeForAllowedValues(forParam);
					if (typeSpecificRoles != null && typeSpecificRoles.size() > 0)
					{
						Boolean isRoleAuthorizedForType = WorkOrderAPIUtil.getInstance().authorizeRoleForType(typeSpecificRoles, forParam, apiRequest.userId);
						// Callers whose roles don't match the context are rejected with error 4001
						// on the "for" parameter instead of getting unfiltered values.
						if (!isRoleAuthorizedForType)
						{
							WorkOrderAPIUtil.getInstance().logWarningMessage(this, "User doesn't have permission for the specified context param");
							throw new SDPAPIException(4001, "for");
						}
						// Global-site business-rule contexts return at once. Their criteria
						// replaces every field-specific rule below.
						if ("incident_request_business_rule_global_site".equals(forParam) || "service_request_business_rule_global_site".equals(forParam))
						{
							return WorkOrderAPIUtil.getInstance().getCriteriaForBRGlobalSite(returnCrit, apiRequest);
						}
						ArrayList splFieldsForAllowedValues = WorkOrderAPIUtil.getInstance().getFieldsForSeparateAllowedValuesHandling(forParam);
						if (splFieldsForAllowedValues != null && splFieldsForAllowedValues.contains(refname))
						{
							if ("on_behalf_of".equals(refname))
							{
								returnCrit = returnCrit.and(WorkOrderAPIUtil.getInstance().getCritfrReqstrOnly());
							}
							else if ("department".equals(refname))
							{
								if (apiRequest != null && apiRequest.inputData != null && apiRequest.inputData.listInfoObj != null)
								{
									JSONObject listInfo = apiRequest.inputData.listInfoObj.getListInfo();
									if (!JSONObject.NULL.equals(listInfo) && listInfo.has("search_criteria") && listInfo.opt("search_criteria") != null)
									{
										// search_criteria may be a single object or an array. A
										// single object is wrapped into a one-element array so the
										// loop handles both forms alike.
										JSONArray searchCriteria = new JSONArray();
										if (listInfo.get("search_criteria") instanceof JSONArray)
										{
											searchCriteria = listInfo.optJSONArray("search_criteria");
										}
										else if (listInfo.get("search_criteria") instanceof JSONObject)
										{
											searchCriteria.put(listInfo.optJSONObject("search_criteria"));
										}
										if (searchCriteria != null && searchCriteria.length() > 0)
										{
											for (int i = 0; i < searchCriteria.length(); i++)
											{
												JSONObject searchCriteriaObj = searchCriteria.optJSONObject(i);
												if ((!JSONObject.NULL.equals(searchCriteriaObj)) && searchCriteriaObj.has("field") && ("site".equals(searchCriteriaObj.optString("field")) || ("site.id".equals(searchCriteriaObj.optString("field")))))
												{
													// A missing or JSON null value leaves the site id
													// null. A non-numeric value makes Long.parseLong
													// throw NumberFormatException.
													Long siteIdFromInp = (searchCriteriaObj.opt("value") != null && (!JSONObject.NULL.equals(searchCriteriaObj.opt("value")))) ? Long.parseLong(searchCriteriaObj.optString("value")) : null;
													DerivedColumn referSiteCol = ServiceDeskUtil.getInstance().getAllReferSiteToParentSiteDC(siteIdFromInp, 5);
													Criteria referSiteCrit = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), referSiteCol, 8);
													referSiteCrit = referSiteCrit.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteIdFromInp, 0));
													if (returnCrit != null)
													{
														returnCrit = returnCrit.and(referSiteCrit);
													}
													else
													{
														returnCrit = referSiteCrit;
													}
													// Only the first site entry is consumed. It is
													// removed from the search criteria and the rest are
													// re-parsed into the search rule, because the site
													// is now applied as a department-site criteria
													// instead. Any later site entries stay in the rule.
													searchCriteria.remove(i);
													Rule searchRule = RuleParser.getRule(searchCriteria, new EntityRuleValidator(referEnt,null));
													apiRequest.inputData.listInfoObj.setSearchRule(searchRule);
													return returnCrit;
												}
											}
											return returnCrit;
										}
									}
								}
							}
							else if ("template".equals(refname))
							{
								return WorkOrderAPIUtil.getInstance().getTemplateAllowedValuesCriteriaForRules();
							}
							// Fields with special handling for this context return here and skip
							// all the field-specific filtering below. A department without usable
							// search criteria also ends here unchanged.
							return returnCrit;
						}
					}
				}
				else if ("request_custom_filter_migration".equals(forParam) && HdServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && !apiRequest.requestPolicy.fromClient)
				{
					if ("template".equals(refname))
					{
						Criteria cri = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", 1);
						return cri;
					}
					else
					{
						return (Criteria) null;
					}
				}
				else if ("operational_hours".equals(forParam) && (HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDSiteAdmin") || HdServiceDeskUtil.getInstance().isUserContainsRoleInAPIContext("SDAdmin")))
				{
					return WorkOrderAPIUtil.getInstance().getCriteriaForOperHrsSite(returnCrit, apiRequest);
				}
			}
		}
		if (("requester".equals(refname)) || ("on_behalf_of".equals(refname)) || ("editor".equals(refname)))
		{
			Criteria onlyRequesterCriteria = WorkOrderAPIUtil.getInstance().getCritfrReqstrOnly(); // Will hold the criteria which filters only the requester role users
			Criteria moduleCriteriaForUser = null;
			if (refname.equals("on_behalf_of"))
			{
				moduleCriteriaForUser = onlyRequesterCriteria.and(this.getCriteriaforOBOConfig(apiRequest.userId));
			}
			else if (refname.equals("requester"))
			{
				Criteria siteCriteria = null;
				String requesterSearchConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures");
				Boolean canIncludeTechAsRequester = false;
				WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
				if (woTransObj != null)
				{
					canIncludeTechAsRequester = woTransObj.getCanIncludeTechnicianAsRequester();
					if (woTransObj.getIsInternalAPICall() && woTransObj.getIsSystemUserAsRequester())
					{
						return (Criteria) null;
					} //If the api call is internal and the system user is requester then technicians can also be selected as requesters.
				}
				// A missing RequesterSearch setting is treated like "All", so technicians are
				// listed as requesters too.
				boolean showTechniciansAsRequester = ((requesterSearchConfig == null) || requesterSearchConfig.equals("All") || canIncludeTechAsRequester);
				if (showTechniciansAsRequester)
				{
					return returnCrit;
				}
				// Requester-only users plus the logged-in user, so a technician can still pick
				// themselves as requester.
				moduleCriteriaForUser = onlyRequesterCriteria.or(new Criteria(Column.getColumn("SDUser", "USERID"), APIContext.getLoggedInUserId(), 0));
			}
			else if ("editor".equals(refname))
			{
				if (!ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && !HdServiceDeskUtil.getInstance().isSystemUserInAPI())
				{
					String editorConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("ShowRequesters", "RequestFeatures");
					Criteria editorCrit = WorkOrderAPIUtil.getInstance().getRequesterCriteriaForConfig(editorConfig, apiRequest.userId);
					String editorConfigForRequesters = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "EditorFeature");
					if (editorConfigForRequesters.equalsIgnoreCase("All"))
					{
						moduleCriteriaForUser = editorCrit;
					}
					else
					{
						moduleCriteriaForUser = onlyRequesterCriteria.and(editorCrit);
					}
				}
				else
				{
					String searchReqConfig = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterSearch", "RequesterFeatures");
					if ("RequesterOnly".equals(searchReqConfig))
					{
						moduleCriteriaForUser = onlyRequesterCriteria;
					}
				}
			}
			returnCrit = returnCrit.and(moduleCriteriaForUser);
		}
		else
		{
			if ("change_to_status".equals(refname))
			{
				// Only statuses that are pending and don't stop the clock are offered as the
				// status to change to.
				Criteria scheduleCrit = new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, 0);
				scheduleCrit = scheduleCrit.and(new Criteria(Column.getColumn("StatusDefinition", "STATUSSTOPCLOCK"), Boolean.FALSE, 0));
				returnCrit = (returnCrit == null) ? scheduleCrit : returnCrit.and(scheduleCrit);
			}
			else if (!"submitted_by".equals(refname) && !"created_by".equals(refname))
			{
				if (refname.equalsIgnoreCase("status"))
				{
					// Only the first stored value is passed on as the current status.
					Long currValInDB = null;
					if (currentValueInDB != null && currentValueInDB.size() > 0)
					{
						currValInDB = currentValueInDB.get(0);
					}
					returnCrit = WorkOrderValidationUtil.getInstance().getCriteriaForStatusField(referringField, referringEntityId, referEntJSON, currValInDB, apiRequest, returnCrit);
				}
				else if (!"submitted_by".equals(refname) && !"created_by".equals(refname))
				{
					if (refname.equalsIgnoreCase("assets"))
					{
						Criteria userCriteria = null;
						// Asset choices are limited by owner only for a non-system requester, and
						// only while SHOWWSOFREQINSS is on. Every other caller keeps the criteria
						// unchanged.
						if (!ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && "Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(APIContext.getLoggedInUserId())))
						{
							boolean defaultConfigVal = (Boolean) HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
							if (defaultConfigVal)
							{
								Long oboId = null;
								// Operations other than ADD and UPDATE take the on-behalf-of user
								// from the list info. ADD and UPDATE read request.on_behalf_of,
								// preferring id, then email_id, then name.
								if (!apiRequest.operation.equals(EntityOperation.ADD) && !apiRequest.operation.equals(EntityOperation.UPDATE))
								{
									if (apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.listInfoObj != null)
									{
										oboId = WorkOrderValidationUtil.getInstance().validateInputForAssetAllowedValues(apiRequest.inputData.listInfoObj.getListInfo(), apiRequest.userId);
									}
								}
								else
								{
									JSONObject input = apiRequest.inputData.getInputJSON();
									JSONObject reqInput = input.optJSONObject("request");
									if (reqInput.has("on_behalf_of"))
									{
										JSONObject oboJSON = reqInput.optJSONObject("on_behalf_of");
										if (oboJSON != null)
										{
											if (oboJSON.has("id"))
											{
												oboId = oboJSON.optLong("id");
											}
											else if (oboJSON.opt("email_id") != null && !oboJSON.opt("email_id").equals(""))
											{
												oboId = ServiceDeskUtil.getInstance().getUserIdForMail(oboJSON.optString("email_id"));
											}
											else if (oboJSON.has("name"))
											{
												String name = oboJSON.optString("name");
												if (name != null)
												{
													oboId = ServiceDeskUtil.getInstance().getUserID(name);
												}
											}
										}
									}
									else if (apiRequest.operation.equals(EntityOperation.UPDATE))
									{
										// On UPDATE without on_behalf_of in the input, the stored
										// on-behalf-of user of the existing request is used.
										WorkOrder oldBean = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest).getOldWOBeanForValidation();
										if (oldBean != null)
										{
											oboId = oldBean.getOBOUserId();
										}
									}
								}
								if (oboId != null)
								{
									userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), oboId, 0);
								}
								else
								{
									// Without an on-behalf-of user, assets are limited to those
									// owned by the caller.
									userCriteria = new Criteria(Column.getColumn("ResourceOwner", "USERID"), apiRequest.userId, 0);
								}
							}
						}
						if (returnCrit != null)
						{
							returnCrit = (userCriteria == null) ? returnCrit : returnCrit.and(userCriteria);
						}
						else if (userCriteria != null)
						{
							returnCrit = userCriteria;
						}
					}
				}
				else if (!EntityOperation.GET.equals(apiRequest.operation))
				{
					Long userId = null;
					if (referEntJSON.has("id"))
					{
						if (referEntJSON.get("id") instanceof Long)
						{
							userId = (Long) referEntJSON.get("id");
						}
						else
						{
							userId = new Long(referEntJSON.get("id").toString());
						}
					}
					else if (referEntJSON.has("name"))
					{
						String name = referEntJSON.optString("name");
						if (name != null)
						{
							userId = ServiceDeskUtil.getInstance().getUserID(name);
						}
					}
					if (userId != null && userId.equals(ServiceDeskUtil.getInstance().getSystemUser()))
					{
						returnCrit = (Criteria) null;
					}
				}
			}
			else if (!EntityOperation.GET.equals(apiRequest.operation))
			{
				Long userId = null;
				// The id may arrive as a Long or as another number or string. Anything else goes
				// through toString, and a non-numeric value throws NumberFormatException.
				if (referEntJSON.has("id"))
				{
					if (referEntJSON.get("id") instanceof Long)
					{
						userId = (Long) referEntJSON.get("id");
					}
					else
					{
						userId = new Long(referEntJSON.get("id").toString());
					}
				}
				else if (referEntJSON.has("name"))
				{
					String name = referEntJSON.optString("name");
					if (name != null)
					{
						userId = ServiceDeskUtil.getInstance().getUserID(name);
					}
				}
				// When the referenced user is the system user, no criteria is returned, so the
				// system user is accepted on non-GET operations.
				if (userId != null && userId.equals(ServiceDeskUtil.getInstance().getSystemUser()))
				{
					return (Criteria) null;
				}
			}
		}
		// For the group field the site filter inside the request's list info is changed. The
		// returned criteria is left as it is.
		if ("group".equals(referringField.getName()) && apiRequest.inputData.getInputJSON() != null && apiRequest.inputData.listInfoObj != null)
		{
			WorkOrderAPIUtil.getInstance().modifySiteCriteriaForGroupAllowedValues(apiRequest, referEnt);
		}
		if (("site".equals(referringField.getName())))
		{
			WorkOrderTransientObject woTransObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
			if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId))
			{
				if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST"))
				{
					// The subquery gives the sites mapped to the calling technician.
					// SDOrganization rows are then limited to those site ids.
					SelectQueryImpl siteSq = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
					Criteria userCri = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), apiRequest.userId, 0);
					siteSq.setCriteria(userCri);
					siteSq.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
					DerivedColumn column = new DerivedColumn("SITEID", siteSq);
					MDHSettings.getInstance().updateHelpdeskCriteria(siteSq);
					Criteria siteCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), column, 8);
					Long templateSiteId = (Long) apiRequest.getTransientValue("requestTemplateSite");
					// A missing isRequestTemplateChanged value counts as false.
					Boolean isTemplateChanged = ((Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") != null) ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false;
					// && binds tighter than ||, so the template's site is always allowed on ADD,
					// but on UPDATE only when the template was changed.
					if (templateSiteId != null && (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged))
					{
						siteCrit = siteCrit.or(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), templateSiteId, 0));
					}
					if (returnCrit != null)
					{
						returnCrit = returnCrit.and(siteCrit);
					}
					else
					{
						returnCrit = siteCrit;
					}
				}
			}
			else if (!woTransObj.getIsFromMail() && !woTransObj.getIsFromPMTask() && !ServiceDeskUtil.getInstance().isSystemUserInAPI())
			{
				String forParam = "";
				if (inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for"))
				{
					forParam = inputData.getInputJSON().optString("for");
				}
				boolean defaultConfigVal = (Boolean) HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
				// In the assetpopup context sites are narrowed only while SHOWWSOFREQINSS is on.
				// In every other context they are always narrowed.
				if (!"assetpopup".equals(forParam) || defaultConfigVal)
				{
					ArrayList<Long> allowedSiteIDS = new ArrayList<>();
					allowedSiteIDS = getUsersAllowedSiteIDS(allowedSiteIDS, apiRequest);
					if ((apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE) && inputData.getInputJSON() != null && inputData.getInputJSON().has("request"))
					{
						WorkOrder woBean = (WorkOrder) apiRequest.inputData.getBeanObjectInInput();
						if (woBean.getTemplateID() != null)
						{
							// The chosen template's site is added so a request can keep the site
							// its template belongs to.
							allowedSiteIDS.add(WorkOrderAddAPIUtil.getInstance().getTemplateSite(woBean.getTemplateID()));
						}
					}
					Criteria siteCrit = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), allowedSiteIDS.toArray(), 8);
					if (returnCrit != null)
					{
						returnCrit = returnCrit.and(siteCrit);
					}
					else
					{
						returnCrit = siteCrit;
					}
				}
			}
		}
		else if (("sla".equals(referringField.getName())))
		{
			Criteria slaCriteria = null;
			if (ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId))
			{
				if (ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST",apiRequest.userId))
				{
					// Restricted technicians see every service SLA, plus incident SLAs of their
					// own sites. With ViewRequestsNotInAnySite they also see site-less incident
					// SLAs. For example, sites {3, 7} plus that role gives service SLAs OR (site
					// in {3, 7} or no site, and not a service SLA).
					slaCriteria = new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), Boolean.valueOf(true), 0);
					Vector techSites = HdServiceDeskUtil.getInstance().getSites(apiRequest.userId, "SDP_REQUEST", false);
					Criteria incidentSLACriteria = null;
					if (techSites.size() > 0)
					{
						incidentSLACriteria = new Criteria(Column.getColumn("SLADefinition", "SITEID"), techSites.toArray(), 8);
					}
					if (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite", apiRequest.userId))
					{
						Criteria noSiteCriteria = new Criteria(Column.getColumn("SLADefinition", "SITEID"), null, 0);
						incidentSLACriteria = (incidentSLACriteria != null) ? incidentSLACriteria.or(noSiteCriteria) : noSiteCriteria;
					}
					if (incidentSLACriteria != null)
					{
						incidentSLACriteria = incidentSLACriteria.and(new Criteria(Column.getColumn("SLADefinition", "ISSERVICESLA"), Boolean.valueOf(false), 0));
						slaCriteria = slaCriteria.or(incidentSLACriteria);
					}
				}
				// Technicians without restricted access, and all non-technicians, keep the
				// criteria unchanged.
				returnCrit = (slaCriteria != null) ? returnCrit.and(slaCriteria) : returnCrit;
			}
		}
		if ("technician".equals(referringField.getName()) && ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST"))
		{
			Long templateTechId = (Long) apiRequest.getTransientValue("requestTemplateTech");
			Boolean isTemplateChanged = ((Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") != null) ? (Boolean) apiRequest.getTransientValue("isRequestTemplateChanged") : false;
			// Same precedence as for the site field: the template technician is allowed on every
			// ADD, but on UPDATE only after a template change.
			if (templateTechId != null && (apiRequest.operation == EntityOperation.ADD || apiRequest.operation == EntityOperation.UPDATE && isTemplateChanged))
			{
				Criteria techCrit = new Criteria(Column.getColumn("PortalUsers", "USERID"), templateTechId, 0);
				techCrit = techCrit.and(new Criteria(Column.getColumn("PortalUsers", "STATUS"), "ACTIVE", 0));
				// The template's active technician is ORed in, so it stays selectable even when
				// the criteria built above would exclude it.
				returnCrit = returnCrit.or(techCrit);
			}
		}
		return returnCrit;
	}
}
