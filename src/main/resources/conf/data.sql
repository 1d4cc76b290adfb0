-- Seed rows the code reads by name or id. Seeded ids stay below 1000; the identity columns of seeded tables restart at 1000 at the end.

-- Portal, site and account
INSERT INTO HelpDeskDetails (ID, NAME, DISPLAYNAME, STATUSID) VALUES (1, 'it', 'IT Help Desk', 1);
INSERT INTO AaaOrganization (ORG_ID, NAME) VALUES (1, 'Default Site'), (2, 'Default Account');
INSERT INTO SDOrganization (ORG_ID, NAME, DESCRIPTION) VALUES (1, 'Default Site', NULL), (2, 'Default Account', NULL);
INSERT INTO SiteDefinition (SITEID, ISDELETED, REGIONID) VALUES (1, FALSE, NULL);
INSERT INTO AccountDefinition (ORG_ID, POCID) VALUES (2, 2);

-- Request statuses and lookups
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, INTERNALNAME, ISPENDING, STATUSSTOPCLOCK, ISDELETED, STATUSCOLOR, STATUSDESCRIPTION) VALUES
    (1, 'Open', 'Open', TRUE, FALSE, FALSE, '#0066ff', 'Request is open'),
    (2, 'On Hold', 'Onhold', TRUE, TRUE, FALSE, '#ff9900', 'Request is on hold'),
    (3, 'Resolved', 'Resolved', FALSE, FALSE, FALSE, '#33cc33', 'Request is resolved'),
    (4, 'Closed', 'Closed', FALSE, FALSE, FALSE, '#006600', 'Request is closed'),
    (5, 'Cancelled', 'Canceled', FALSE, FALSE, FALSE, '#999999', 'Request is cancelled');
INSERT INTO PriorityDefinition (PRIORITYID, PRIORITYNAME, PRIORITYCOLOR) VALUES (1, 'Low', '#666666'), (2, 'Normal', '#006600'), (3, 'Medium', '#ff9900'), (4, 'High', '#ff0000');
INSERT INTO LevelDefinition (LEVELID, LEVELNAME) VALUES (1, 'Tier 1'), (2, 'Tier 2'), (3, 'Tier 3'), (4, 'Tier 4');
INSERT INTO ModeDefinition (MODEID, MODENAME) VALUES (1, 'Web Form'), (2, 'E-Mail'), (3, 'Phone Call');
INSERT INTO ImpactDefinition (IMPACTID, NAME) VALUES (1, 'Affects User'), (2, 'Affects Group'), (3, 'Affects Department'), (4, 'Affects Business');
INSERT INTO UrgencyDefinition (URGENCYID, NAME) VALUES (1, 'Low'), (2, 'Normal'), (3, 'High'), (4, 'Urgent');
INSERT INTO RequestTypeDefinition (REQUESTTYPEID, NAME) VALUES (1, 'Incident'), (2, 'Service Request');
INSERT INTO ApprovalStatusDefinition (STATUSID, STATUSNAME) VALUES (1, 'To Be Sent'), (2, 'Pending Approval'), (3, 'Approved'), (4, 'Denied'), (5, 'Pending Clarification');
INSERT INTO StatusDefinition (STATUSID, STATUSNAME, INTERNALNAME, ISPENDING, STATUSSTOPCLOCK, ISDELETED, STATUSCOLOR, STATUSDESCRIPTION) VALUES (6, 'Completed', 'Completed', FALSE, FALSE, FALSE, '#006600', 'Release is completed');
INSERT INTO OLAStatusDefinition (STATUS_ID, STATUS_NAME) VALUES (1, 'Violated');

-- Request templates
INSERT INTO RequestTemplate_List (TEMPLATEID, TEMPLATENAME, STATUS, ISDELETED, IS_CATALOG_TEMPLATE, CAN_REQUESTER_VIEW_TASKS, CREATE_AFTER_APPROVAL, TRIGGERTASKONCREATE, TRIGGERTASKONAPPROVE) VALUES
    (1, 'Default Request', 'ACTIVE', FALSE, FALSE, FALSE, FALSE, FALSE, FALSE),
    (2, 'Default Service Item', 'ACTIVE', FALSE, FALSE, FALSE, FALSE, FALSE, FALSE);
INSERT INTO RequestTemplate_Fields (TEMPLATEID, SITEID, STATUSID) VALUES (1, NULL, 1), (2, NULL, 1);

-- Roles
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES
    (1, 'SDAdmin'),
    (2, 'SDSiteAdmin'),
    (3, 'SDOrgAdmin'),
    (4, 'SDAccountManager'),
    (5, 'SDChangeManager'),
    (6, 'SDReleaseManager'),
    (7, 'SDReport'),
    (8, 'SDApprovePO'),
    (9, 'SDGuest'),
    (10, 'CreateRequests'),
    (11, 'ViewRequests'),
    (12, 'ModifyRequests'),
    (13, 'DeleteRequests'),
    (14, 'EditClosedRequest'),
    (15, 'ClosingRequest'),
    (16, 'ResolvingRequest'),
    (17, 'AssigningTechnician'),
    (18, 'ModifyingDueTime'),
    (19, 'CancelRequest'),
    (20, 'DisablingStopTimer'),
    (21, 'ModifyResolution'),
    (22, 'EditDeleteOwnNotes'),
    (23, 'DeletingOthersNotes'),
    (24, 'DeletingOthersTimeEntry'),
    (25, 'ViewQueueReq'),
    (26, 'ViewScopedReq'),
    (27, 'ViewRequestsNotInAnySite'),
    (28, 'ViewAssociatedSiteData'),
    (29, 'ViewAssociatedAccountData'),
    (30, 'TaskTechnicianViewRequest'),
    (31, 'TaskGroupTechnicianViewRequest'),
    (32, 'HelpdeskConfig'),
    (33, 'CommonRequestConfig'),
    (34, 'IncidentRequestConfig'),
    (35, 'ServiceRequestConfig'),
    (36, 'IncidentBusinessRuleConfig'),
    (37, 'TaskConfig'),
    (38, 'ViewProblems'),
    (39, 'ModifyProblems'),
    (40, 'ViewChanges'),
    (41, 'CreateChanges'),
    (42, 'ModifyChanges'),
    (43, 'CreateReleases'),
    (44, 'ModifyReleases'),
    (45, 'DeleteReleases'),
    (46, 'ViewSolutions'),
    (47, 'CreateSolutions'),
    (48, 'ViewPR'),
    (49, 'ModifyPR'),
    (50, 'ViewPurchaseOrder'),
    (51, 'ModifyPurchaseOrder'),
    (52, 'ViewInventoryWS'),
    (53, 'CreateInventoryWS'),
    (54, 'CreateRequester'),
    (55, 'AddAnnouncements'),
    (56, 'ViewAnnouncements'),
    (57, 'ViewProject'),
    (58, 'AddProject'),
    (59, 'EditProject'),
    (60, 'ViewMileStone');

-- Users: System (1), the administrator technician (2, login "administrator"), the requester (3, login "guest")
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1, 'System'), (2, 'administrator'), (3, 'guest');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (1, 2, 'administrator', '-'), (2, 3, 'guest', '-');
INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (1, 1), (2, 2);
INSERT INTO AaaContactInfo (CONTACTINFO_ID, USER_ID, EMAILID) VALUES (1, 2, 'administrator@localhost'), (2, 3, 'guest@localhost');
INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (2, 1), (3, 2);
INSERT INTO SDUser (USERID, FIRSTNAME, STATUS, ISVIPUSER) VALUES (1, 'System', 'ACTIVE', FALSE), (2, 'administrator', 'ACTIVE', FALSE), (3, 'guest', 'ACTIVE', FALSE);
INSERT INTO PortalUsers (ID, USERID, STATUS, COSTPERHOUR) VALUES (1, 1, 'ACTIVE', 0), (2, 2, 'ACTIVE', 0), (3, 3, 'ACTIVE', 0);
INSERT INTO PortalTechnicians (ID, USERID) VALUES (1, 1), (2, 2);
INSERT INTO UserSiteMapping (USERSITEMAPPINGID, USERID, SITEID) VALUES (1, 2, 1);
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES
    (1, 1),
    (1, 5),
    (1, 6),
    (1, 7),
    (1, 8),
    (1, 10),
    (1, 11),
    (1, 12),
    (1, 13),
    (1, 14),
    (1, 15),
    (1, 16),
    (1, 17),
    (1, 18),
    (1, 19),
    (1, 20),
    (1, 21),
    (1, 22),
    (1, 23),
    (1, 24),
    (1, 27),
    (1, 32),
    (1, 33),
    (1, 34),
    (1, 35),
    (1, 36),
    (1, 37),
    (1, 38),
    (1, 39),
    (1, 40),
    (1, 41),
    (1, 42),
    (1, 43),
    (1, 44),
    (1, 45),
    (1, 46),
    (1, 47),
    (1, 48),
    (1, 49),
    (1, 50),
    (1, 51),
    (1, 52),
    (1, 53),
    (1, 54),
    (1, 55),
    (1, 56),
    (1, 57),
    (1, 58),
    (1, 59),
    (1, 60),
    (2, 9),
    (2, 10),
    (2, 11);
INSERT INTO SDAuthorizedRole (SDROLEID, ACCOUNT_ID, ROLE_ID) VALUES
    (1, 1, 1),
    (2, 1, 5),
    (3, 1, 6),
    (4, 1, 7),
    (5, 1, 8),
    (6, 1, 10),
    (7, 1, 11),
    (8, 1, 12),
    (9, 1, 13),
    (10, 1, 14),
    (11, 1, 15),
    (12, 1, 16),
    (13, 1, 17),
    (14, 1, 18),
    (15, 1, 19),
    (16, 1, 20),
    (17, 1, 21),
    (18, 1, 22),
    (19, 1, 23),
    (20, 1, 24),
    (21, 1, 27),
    (22, 1, 32),
    (23, 1, 33),
    (24, 1, 34),
    (25, 1, 35),
    (26, 1, 36),
    (27, 1, 37),
    (28, 1, 38),
    (29, 1, 39),
    (30, 1, 40),
    (31, 1, 41),
    (32, 1, 42),
    (33, 1, 43),
    (34, 1, 44),
    (35, 1, 45),
    (36, 1, 46),
    (37, 1, 47),
    (38, 1, 48),
    (39, 1, 49),
    (40, 1, 50),
    (41, 1, 51),
    (42, 1, 52),
    (43, 1, 53),
    (44, 1, 54),
    (45, 1, 55),
    (46, 1, 56),
    (47, 1, 57),
    (48, 1, 58),
    (49, 1, 59),
    (50, 1, 60),
    (51, 2, 9),
    (55, 2, 10),
    (56, 2, 11);
-- Task roles of the administrator
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (61, 'AddingRequestTasks'), (62, 'DeletingRequestTasks');
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 61), (1, 62);
INSERT INTO SDAuthorizedRole (SDROLEID, ACCOUNT_ID, ROLE_ID) VALUES (52, 1, 61), (53, 1, 62);
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (63, 'MergingRequests');
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 63);
INSERT INTO SDAuthorizedRole (SDROLEID, ACCOUNT_ID, ROLE_ID) VALUES (54, 1, 63);
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (64, 'CreatePR');
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 64);
INSERT INTO SDAuthorizedRole (SDROLEID, ACCOUNT_ID, ROLE_ID) VALUES (57, 1, 64);
-- The administrator customises the self-service portal and the login page
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 3);
INSERT INTO SDAuthorizedRole (SDROLEID, ACCOUNT_ID, ROLE_ID) VALUES (58, 1, 3);
-- Roles the administrator holds that the role checks name: life cycle and SLA configuration, adding problems, viewing releases
INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (65, 'RLCConfig'), (66, 'ServiceLevelAgreementConfig'), (67, 'CreateProblems'), (68, 'ViewReleases');
INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (1, 65), (1, 66), (1, 67), (1, 68);
INSERT INTO SDAuthorizedRole (SDROLEID, ACCOUNT_ID, ROLE_ID) VALUES (59, 1, 65), (60, 1, 66), (61, 1, 67), (62, 1, 68);

-- Changes: stages, statuses and roles
INSERT INTO Change_StageDefinition (WFSTAGEID, NAME, DISPLAYNAME, STAGEINDEX, ISACTIVE) VALUES
    (1, 'Submission', 'Submission', 1, TRUE),
    (2, 'Planning', 'Planning', 2, TRUE),
    (3, 'Approval', 'Approval', 3, TRUE),
    (4, 'Implementation', 'Implementation', 4, TRUE),
    (5, 'Review', 'Review', 5, TRUE),
    (6, 'Close', 'Close', 6, TRUE);
INSERT INTO Change_StatusDefinition (WFSTATUSID, WFSTAGEID, NAME, STATUSDISPLAYNAME, ISDELETED, ACTIONSTATUS) VALUES
    (1, 1, 'Requested', 'Requested', FALSE, NULL),
    (2, 2, 'In Progress', 'In Progress', FALSE, NULL),
    (3, 3, 'Pending Approval', 'Pending Approval', FALSE, NULL),
    (4, 3, 'Approved', 'Approved', FALSE, 'Approved'),
    (5, 3, 'Rejected', 'Rejected', FALSE, 'Rejected'),
    (6, 4, 'In Progress', 'In Progress', FALSE, NULL),
    (7, 5, 'In Progress', 'In Progress', FALSE, NULL),
    (8, 6, 'Completed', 'Completed', FALSE, NULL),
    (9, 6, 'Canceled', 'Canceled', FALSE, NULL);
INSERT INTO ChangeRoles (ROLEID, NAME, DISPLAYNAME, USERTYPE, ISACTIVE) VALUES (1, 'ChangeRequester', 'Change Requester', 'Both', TRUE), (2, 'ChangeOwner', 'Change Owner', 'Technician', TRUE), (3, 'ChangeManager', 'Change Manager', 'Technician', TRUE), (4, 'CAB', 'CAB', 'Both', TRUE);
INSERT INTO ChangeTemplate (TEMPLATEID, NAME, TEMPLATENAME, ISDEFAULT, ISDELETED, ISEMERGENCY, ISRETROSPECTIVE, FORREQUESTER) VALUES (93001, 'Default Change', 'Default Change', TRUE, FALSE, FALSE, FALSE, FALSE);

-- Releases: stages, their statuses (StatusDefinition rows) and roles
INSERT INTO ReleaseStageDefinition (STAGEID, NAME, INTERNALNAME, STAGEINDEX) VALUES
    (1, 'Submission', 'submission', 1),
    (2, 'Planning', 'planning', 2),
    (3, 'Implementation', 'implementation', 3),
    (4, 'Testing', 'testing', 4),
    (5, 'UAT', 'uat', 5),
    (6, 'Deployment', 'deployment', 6),
    (7, 'Training', 'training', 7),
    (8, 'Review', 'review', 8),
    (9, 'Close', 'close', 9);
INSERT INTO ReleaseStageBasedStatus (STAGEID, STATUSID, STATUSTYPE) VALUES
    (1, 1, 'Open'),
    (2, 1, 'Open'),
    (3, 1, 'Open'),
    (4, 1, 'Open'),
    (5, 1, 'Open'),
    (6, 1, 'Open'),
    (7, 1, 'Open'),
    (8, 1, 'Open'),
    (9, 6, 'Success'),
    (9, 5, 'Cancelled');
INSERT INTO ReleaseRoles (ROLEID, NAME, INTERNALNAME, DESCRIPTION, PROMINENT) VALUES (1, 'Release Manager', 'release_manager', NULL, TRUE), (2, 'Release Engineer', 'release_engineer', NULL, TRUE), (3, 'Release Requester', 'release_requester', NULL, FALSE);
INSERT INTO ReleaseTemplateDetails (TEMPLATEID, NAME, ISDEFAULT, DEFAULT_VALUES) VALUES (1, 'Default Release', TRUE, '{"stage":{"id":1},"status":{"id":1}}');
INSERT INTO TemplateDefinition (TEMPLATEID, ENTITY_ID) VALUES (1, 4);

-- Projects
INSERT INTO ProjectStatus (STATUSID, NAME, COLOR) VALUES (1, 'Open', '#0066ff'), (2, 'Closed', '#006600'), (3, 'Cancelled', '#999999');
INSERT INTO ProjectPermission (PERMISSIONID, PERMISSIONNAME) VALUES (1, 'ViewProject'), (2, 'EditProject'), (3, 'DeleteProject'), (4, 'ViewMileStone'), (5, 'AddMileStone'), (6, 'EditMileStone'), (7, 'DeleteMileStone'),
    (8, 'ViewProjectTask'), (9, 'AddProjectTask'), (10, 'EditProjectTask'), (11, 'DeleteProjectTask'), (12, 'ViewAssociatedMilestones'), (13, 'ViewAssociatedTasks');
INSERT INTO ProjectRoles (ROLEID, NAME) VALUES (1, 'Project Manager'), (2, 'Team Member');
INSERT INTO UserProjectRole (USERID, PROJECTROLEID) VALUES (2, 1);
INSERT INTO Proj_RoleTOPermission (ROLEID, PERMISSIONID) VALUES (1, 1), (1, 2), (1, 3), (1, 4), (1, 5), (1, 6), (1, 7), (1, 8), (1, 9), (1, 10), (1, 11), (2, 1), (2, 4), (2, 8), (2, 9), (2, 10);

-- Modules, mail subject tags and Zia modules
INSERT INTO SDModules (MODULEID, NAME) VALUES (1, 'request'), (2, 'change'), (3, 'problem'), (4, 'release'), (5, 'project');
INSERT INTO ModuleDelimiter (MODULE, DELIMITER) VALUES ('BaseDelimiter', '##'), ('Request', 'RE'), ('Change', 'CH'), ('Problem', 'PB'), ('Release', 'RL');
INSERT INTO AI_Module (MODULEID, MODULENAME, ACTIONNAME, TRAINING_ENABLED, ACTION_ENABLED, IS_DEFAULT_TRAINING) VALUES (1, 'general', 'approvalprediction', FALSE, FALSE, TRUE), (2, 'request', 'reopenprediction', FALSE, FALSE, TRUE), (3, 'request', 'categoryprediction', FALSE, FALSE, FALSE), (4, 'request', 'templateprediction', FALSE, FALSE, FALSE);
-- Zia settings: days of verified predictions the daily accuracy counts
INSERT INTO AI_Properties (PROPNAME, PROPVALUE) VALUES ('cumulative_accuracy_duration', '7');
-- Zia settings: requests a first category/template training needs; the daily update's hour and minute
INSERT INTO AI_Properties (PROPNAME, PROPVALUE) VALUES ('min_limit_create', '100'), ('preferred_schedule_time', '01:00');
-- Zia settings: requests an update training needs; the daily accuracy (per cent) below which an action is flagged
INSERT INTO AI_Properties (PROPNAME, PROPVALUE) VALUES ('min_limit_update', '100'), ('low_accuracy_rate', '50');
-- Zia settings: the algorithm an update training of the category and template models uses (a create picks FASTTEXT on this build)
INSERT INTO AI_Properties (PROPNAME, PROPVALUE) VALUES ('category_algorithm', 'FASTTEXT'), ('template_algorithm', 'FASTTEXT');

-- Scheduled tasks: the task classes by template name, their schedules and periods
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (1, 'ApprovalReminderTemplate', 'com.adventnet.servicedesk.helpdesk.approval.task.ApprovalReminderTask');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES (1, 'ApprovalReminderSchedule');
INSERT INTO Periodic (SCHEDULE_ID, START_DATE, TIME_PERIOD, UNIT_OF_TIME) VALUES (1, NULL, 1, 'HOURS');
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (2, 'SLAEscalationTemplate', 'com.adventnet.servicedesk.helpdesk.sla.task.SLAEscalationTask');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES (2, 'SLAEscalationSchedule');
INSERT INTO Periodic (SCHEDULE_ID, START_DATE, TIME_PERIOD, UNIT_OF_TIME) VALUES (2, NULL, 5, 'MINUTES');
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (97001, 'TaskEscalationTemplate', 'com.adventnet.servicedesk.helpdesk.sla.task.TaskEscalationTask');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES (97001, 'TaskEscalationSchedule');
INSERT INTO Periodic (SCHEDULE_ID, START_DATE, TIME_PERIOD, UNIT_OF_TIME) VALUES (97001, NULL, 15, 'MINUTES');
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (97002, 'ChangeSLAEscalationTemplate', 'com.adventnet.servicedesk.helpdesk.sla.task.ChangeSLAEscalationTask');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES (97002, 'ChangeSLAEscalationSchedule');
INSERT INTO Periodic (SCHEDULE_ID, START_DATE, TIME_PERIOD, UNIT_OF_TIME) VALUES (97002, NULL, 15, 'MINUTES');
-- The data archive schedule's own rows are written when archiving is turned on (SDArchiveScheduler)
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (97003, 'DataArchiveTemplate', 'com.adventnet.servicedesk.archive.task.DataArchiveTask');
-- Request notifications handed to the task engine while the job scheduler is not running (QueueUtil)
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (97004, 'RequestNotificationTemplate', 'com.adventnet.servicedesk.notification.task.RequestNotificationTask');
-- Due timer stages queued as timer jobs (started with the server)
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (97171, 'TimerScheduleTemplate', 'com.calvodex.servicedesk.jobexecutors.TimerScheduleTask');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES (97171, 'TimerSchedule');
INSERT INTO Periodic (SCHEDULE_ID, START_DATE, TIME_PERIOD, UNIT_OF_TIME) VALUES (97171, NULL, 1, 'MINUTES');
-- The request a scheduled maintenance raises, on the maintenance's own schedule (ScheduledRequest_<id>)
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (97175, 'ScheduledRequestTemplate', 'com.adventnet.servicedesk.task.ScheduledRequestTask');
-- A task's reminder to its owner, once at its time, on the task's own schedule (TaskReminderUtils)
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (97177, 'TaskReminderTemplate', 'com.adventnet.servicedesk.tasks.TaskReminderTask');
-- Trash clean-up (SLAAuditService schedules it): releases trashed over 30 days ago
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (97172, 'CleanupTemplate', 'com.adventnet.servicedesk.task.CleanupTask');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES (97172, 'CleanupSchedule');
INSERT INTO Periodic (SCHEDULE_ID, START_DATE, TIME_PERIOD, UNIT_OF_TIME) VALUES (97172, NULL, 1, 'DAYS');
-- Zia updates (started with the server), daily at the preferred schedule time: verified approval and
-- reopen predictions retrain their models; the daily accuracy, then category and template retraining
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (97173, 'AIUpdateTemplate', 'com.calvodex.servicedesk.sdpai.task.AIUpdateTask');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES (97173, 'AIUpdateSchedule'), (97174, 'AIDailyUpdateSchedule');
INSERT INTO Periodic (SCHEDULE_ID, START_DATE, TIME_PERIOD, UNIT_OF_TIME) VALUES (97173, '2000-01-01 01:00:00', 1, 'DAYS'), (97174, '2000-01-01 01:00:00', 1, 'DAYS');
-- Mail fetching (started with the server): the mails of the incoming mail server (IncomingMailServer) each minute
INSERT INTO TaskEngine_Task (TASK_ID, TASK_NAME, CLASS_NAME) VALUES (97176, 'MailFetchingTemplate', 'com.adventnet.servicedesk.helpdesk.mail.task.MailFetchingTask');
INSERT INTO Schedule (SCHEDULE_ID, SCHEDULE_NAME) VALUES (97176, 'MailFetchingSchedule');
INSERT INTO Periodic (SCHEDULE_ID, START_DATE, TIME_PERIOD, UNIT_OF_TIME) VALUES (97176, NULL, 1, 'MINUTES');

-- Chat bot action statuses
INSERT INTO ZiaBot_Status (ID, STATUS_NAME) VALUES (1, 'Active'), (2, 'Completed'), (3, 'Cancelled'), (4, 'Interrupted'), (5, 'Transferred');
-- Chat bot settings: messages shown from the history, minutes before an idle chat closes
INSERT INTO ZiaBot_Properties (NAME, VALUE) VALUES ('bot_history_count', '25'), ('chat_idle_timeout', '30');
-- Chat bot switch, off until an administrator turns it on
INSERT INTO ZiaBot_Details (ID, IS_ENABLED) VALUES (1, FALSE);

-- Settings: limits the code parses without a fallback; the outgoing mail server
-- The admin defaults pages (notification rules, survey, purchase) edit these single rows
INSERT INTO DefaultConfigValue (EMAILREQONCLOSE, EMAILREQONCREATE, EMAILTECHONASSIGN) VALUES (FALSE, FALSE, FALSE);
INSERT INTO SurveyConfigValue (ISSURVEYENABLED, SURVEYMODE, FREQUENCY) VALUES (FALSE, 'EVERYNOREQ', 1);
INSERT INTO PurchaseConfigValue (TERMS, SIGNAUTHORITY) VALUES ('Net 30', 'Purchase manager');
INSERT INTO GlobalConfig (GLOBALCONFIGID, HELPDESKID, CATEGORY, PARAMETER, PARAMVALUE) VALUES
    (1, 1, 'ApprovalRestriction', 'MaxAllowedApprovalLevels', '5'),
    (2, 1, 'ApprovalRestriction', 'MaxAllowedApprovals', '20'),
    (3, 1, 'Timer', 'TimerTemplateAssociationLimit', '20'),
    (4, 1, 'Timer', 'Max_Timer_Limit', '100'),
    (5, 1, 'Request_GETALL_fields_required', 'request_max_limit', '50'),
    (6, 1, 'Request_GETALL_Search_fields', 'request_max_limit', '50'),
    (7, 1, 'Request_GETALL_Client_fields_required', 'request_max_limit', '40'),
    (8, 1, 'Multi_Select_Additional_Field', 'MAX_OPTIONS_SELECTED', '20'),
    (9, 1, 'CheckBox_Additional_Field', 'MAX_OPTIONS_SELECTED', '20'),
    (10, 1, 'CheckBox_Resource_Question', 'MAX_OPTIONS_SELECTED', '20'),
    (11, 1, 'Request', 'Max_Number_Of_CIs_per_Request', '50'),
    (12, 1, 'OutgoingMailServer', 'SERVERNAME', 'localhost'),
    (13, 1, 'OutgoingMailServer', 'PORT', '25'),
    (14, 1, 'OutgoingMailServer', 'FROMEMAILID', 'servicedesk@localhost'),
    (15, 1, 'MailSendOption', 'SendType', 'HTML'),
    (16, 1, 'FilterQueryIdToCriteriaJsonConversion', 'IS_COMPLETED', 'false'),
    (17, 1, 'APPROVAL_REMINDER', 'DaysToTakeAction', '1'),
    (18, 1, 'APPROVAL_CLARIFICATION_REMINDER', 'DaysToTakeAction', '1');
-- The mail format an organisation admin's mails take when there are several portals
INSERT INTO GlobalConfig (GLOBALCONFIGID, HELPDESKID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (96103, 1, 'MailSendOptionForESMDirectory', 'SendType', 'HTML');
-- Worklogs do not set a request's responded time unless switched on
INSERT INTO GlobalConfig (GLOBALCONFIGID, HELPDESKID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (101, 1, 'Request', 'Respondedtime_Through_WorkLog', 'false');
-- A technician's note given mark_first_response sets the request's responded time (WorkOrderUtil.canSupportRespondedDateThroNotes)
INSERT INTO GlobalConfig (GLOBALCONFIGID, HELPDESKID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (102, 1, 'Request_Response', 'RespondedDateThroNotes', 'true');

-- Problem closure actions offered on closing a problem (MANDATORY marks an option as selected)
INSERT INTO Form_Customizer (FORM_NAME, FIELD_NAME, MANDATORY) VALUES
    ('CloseProblem_Opt', 'PR_NOT_TECH', TRUE), ('CloseProblem_Opt', 'PR_NOT_REQ', TRUE),
    ('CloseProblem_Opt', 'CopyResolution', TRUE), ('CloseProblem_Opt', 'CloseIncidents', TRUE);

-- Layout of the default request template's form (INDEX_REQ -1: not on the requester's form)
INSERT INTO Form_Customizer (FORM_NAME, FIELD_NAME, EDIT, INDEX_REQ, INDEX_TECH, MANDATORY, VIEWABLE) VALUES
    ('WorkOrder_Default Request', 'title', TRUE, 0, 0, FALSE, TRUE),
    ('WorkOrder_Default Request', 'description', TRUE, 1, 1, FALSE, TRUE),
    ('WorkOrder_Default Request', 'requesttype', FALSE, -1, 2, FALSE, TRUE),
    ('WorkOrder_Default Request', 'status', FALSE, -1, 3, FALSE, TRUE),
    ('WorkOrder_Default Request', 'mode', FALSE, -1, 4, FALSE, TRUE),
    ('WorkOrder_Default Request', 'level', FALSE, -1, 5, FALSE, TRUE),
    ('WorkOrder_Default Request', 'priority', FALSE, -1, 6, FALSE, TRUE),
    ('WorkOrder_Default Request', 'urgency', FALSE, -1, 7, FALSE, TRUE),
    ('WorkOrder_Default Request', 'impact', FALSE, -1, 8, FALSE, TRUE),
    ('WorkOrder_Default Request', 'impactdetails', FALSE, -1, 9, FALSE, TRUE),
    ('WorkOrder_Default Request', 'group', FALSE, -1, 10, FALSE, TRUE),
    ('WorkOrder_Default Request', 'technician', FALSE, -1, 11, FALSE, TRUE),
    ('WorkOrder_Default Request', 'category', TRUE, 2, 12, FALSE, TRUE),
    ('WorkOrder_Default Request', 'subcategory', TRUE, 3, 13, FALSE, TRUE),
    ('WorkOrder_Default Request', 'item', TRUE, 4, 14, FALSE, TRUE),
    ('WorkOrder_Default Request', 'site', FALSE, -1, 15, FALSE, TRUE),
    ('WorkOrder_Default Request', 'emailcc', FALSE, -1, 16, FALSE, TRUE),
    ('WorkOrder_Default Request', 'service', FALSE, -1, 17, FALSE, TRUE);

-- Change list views offered by default
INSERT INTO CustomFilterDetails (FILTERID, CREATEDBY, FILTERMODULE, FILTERNAME, HELPDESKID, INTERNALNAME, ISPUBLIC) VALUES
    (21, 1, 'change', 'All Changes', 1, 'all_changes', TRUE), (22, 1, 'change', 'All My Changes', 1, 'all_my_changes', TRUE);

-- The recipients a business rule or custom trigger mail may name by placeholder (request and problem notification actions)
INSERT INTO NotificationPlaceHolder (PLACEHOLDERID, NAME) VALUES
    (1, 'ticket_owner'), (2, 'requester'), (3, 'on_behalf_of'), (4, 'editor'), (5, 'cc_users'), (6, 'group_members'),
    (7, 'shared_requesters'), (8, 'shared_technicians'), (9, 'task_owners'), (10, 'linked_to_request_owner'),
    (11, 'linked_requests_owners'), (12, 'dependent_requests_owners'), (13, 'technician'), (14, 'reported_by'),
    (15, 'asset_owner'), (16, 'category_owner'), (17, 'associated_incident_techs'), (18, 'associated_incident_requesters'),
    (19, 'associated_change_owner');

-- List views: the columns of the request list (RequestsView) and of a request's tasks (ShowTaskDetails), and the class that renders each
INSERT INTO ACColumnConfiguration (CONFIGNAME, COLUMNALIAS, VISIBLE, COLUMNINDEX, TRANSFORMER) VALUES
    ('RequestsView', 'Title', TRUE, 1, 'com.adventnet.servicedesk.helpdesk.workorder.action.WorkOrderColumnTransformer'),
    ('RequestsView', 'Requester', TRUE, 2, 'com.adventnet.servicedesk.helpdesk.workorder.action.WorkOrderColumnTransformer'),
    ('RequestsView', 'Owner', TRUE, 3, 'com.adventnet.servicedesk.helpdesk.workorder.action.WorkOrderColumnTransformer'),
    ('RequestsView', 'Status', TRUE, 4, 'com.adventnet.servicedesk.helpdesk.workorder.action.WorkOrderColumnTransformer'),
    ('RequestsView', 'Priority', TRUE, 5, 'com.adventnet.servicedesk.helpdesk.workorder.action.WorkOrderColumnTransformer'),
    ('RequestsView', 'SLA', TRUE, 6, 'com.adventnet.servicedesk.helpdesk.workorder.action.WorkOrderColumnTransformer'),
    ('ShowTaskDetails', 'TITLE', TRUE, 1, 'com.adventnet.servicedesk.tasks.transformer.ShowTaskDetailsListTransformer'),
    ('ShowTaskDetails', 'PER_OF_COMPLETION', TRUE, 2, 'com.adventnet.servicedesk.tasks.transformer.ShowTaskDetailsListTransformer');

-- Mails to a group's technicians on a request added to, edited in or left unpicked in the group:
-- on (the notification rules page's switches), and their templates
INSERT INTO GlobalConfig (GLOBALCONFIGID, HELPDESKID, CATEGORY, PARAMETER, PARAMVALUE) VALUES
    (95001, 1, 'EMailNotification', 'EMail_Tech_On_ReqAddToQ', 'true'),
    (95002, 1, 'EMailNotification', 'EMail_Tech_On_ReqEditToQ', 'true'),
    (95003, 1, 'EMailNotification', 'EMail_Tech_On_UnpickedReqInQ', 'true');
INSERT INTO NotificationContent (NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES
    ('QueueReqTechNotify_E-Mail', 'Request', 'E-Mail', TRUE, 'Request ID ##$RequestId## added to group $Group', 'A request has been added to the group $Group.<br>Title: $Title<br>Requester: $RequesterName<br>Priority: $Priority'),
    ('EditQueueReqTechNotify_E-Mail', 'Request', 'E-Mail', TRUE, 'Request ID ##$RequestId## of group $Group updated', 'A request of the group $Group has been updated.<br>Title: $Title<br>Status: $Status'),
    ('UnpickedQueueReqTechNotify_E-Mail', 'Request', 'E-Mail', TRUE, 'Request ID ##$RequestId## in group $Group is not picked up', 'No technician has picked up the request $Title in the group $Group.');

-- Mails on requests that wait for an update or were updated (the request's requester, editor or technician)
INSERT INTO NotificationContent (NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES
    ('Auto_IM_RequestWaiting_EditorCancelled', 'Request', 'Auto_IM_RequestWaiting_EditorCancelled', TRUE, 'Request ##$RequestId## is no longer waiting for you', 'Hello $EditorName,' || CHAR(10) || 'The request $Title no longer waits for your update.'),
    ('Auto_IM_RequestWaiting_Requester_EditorModified', 'Request', 'Auto_IM_RequestWaiting_Requester_EditorModified', TRUE, 'Request ##$RequestId## has been updated', 'Hello $RequesterName,' || CHAR(10) || '$EditorName has updated your request $Title.'),
    ('Auto_IM_RequestUpdated_Requester', 'Request', 'Auto_IM_RequestUpdated_Requester', TRUE, 'Request ##$RequestId## has been updated', 'Hello $RequesterName,' || CHAR(10) || 'Your request $Title has been updated.' || CHAR(10) || 'Status: $Status'),
    ('Auto_IM_RequestUpdated_Technician', 'Request', 'Auto_IM_RequestUpdated_Technician', TRUE, 'Request ##$RequestId## has been updated', 'Hello $Technician,' || CHAR(10) || 'The request $Title has been updated.' || CHAR(10) || 'Status: $Status'),
    ('Auto_IM_RequestWaiting_Requester', 'Request', 'Auto_IM_RequestWaiting_Requester', TRUE, 'Request ##$RequestId## is waiting for an update', 'Hello $RequesterName,' || CHAR(10) || 'Your request $Title is waiting for an update from $EditorName.'),
    ('Auto_IM_RequestWaiting_Editor', 'Request', 'Auto_IM_RequestWaiting_Editor', TRUE, 'Request ##$RequestId## is waiting for your update', 'Hello $EditorName,' || CHAR(10) || 'The request $Title is waiting for your update.');

-- Pending-approval reminders (ApprovalReminderTask)
INSERT INTO NotificationContent (NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES
    ('ApprovalReminder', 'General', 'E-Mail', TRUE, 'Reminder: approvals are waiting for you', 'Dear $FullName,<br>Approvals are waiting for your action: $MyPendingApprovalLink'),
    ('ApprovalClarificationReminder', 'General', 'E-Mail', TRUE, 'Reminder: clarifications are waiting for you', 'Dear $FullName,<br>Approvers are waiting for your clarification: $MyPendingApprovalLink');

-- The mail asking a solution's approvers to approve it (SDNotifyAction, Notify_ApproveSolution)
INSERT INTO NotificationContent (NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES
    ('Notify_ApproveSolution', 'Solution', 'Notify_ApproveSolution', TRUE, 'Approval needed: solution $SolutionId : $Title', 'The solution $Title (ID $SolutionId) is waiting for your approval.');

-- Mail to a request's technician when an outside (desktop management) task of the request is updated
INSERT INTO NotificationContent (NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES
    ('DCTaskUpdate', 'Request', 'E-Mail', TRUE, 'Request ##$RequestId## : desktop task updated', 'The desktop management task of the request $Title has been updated.<br/>$DCProperties');

-- Mails to a technician's groups and to the leave list's recipients when a leave is applied or cancelled (QueueUtil)
INSERT INTO NotificationContent (NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES
    ('ApplyLeaveNotification_E-mail', 'Leave', 'E-Mail', TRUE, 'Leave applied ($LEAVEID)', 'A technician has applied for leave.<br>Comments: $COMMENTS'),
    ('CancelLeaveNotification_E-mail', 'Leave', 'E-Mail', TRUE, 'Leave cancelled ($LEAVEID)', 'A technician has cancelled a leave.<br>Comments: $COMMENTS');

-- Task closing rules: closing a task does not by itself count it as completed
INSERT INTO TaskMandatoryFields (FIELDNAME, ISENABLED) VALUES ('close_as_complete', FALSE);

-- Integration services
INSERT INTO Services (SERVICEID, SERVICENAME) VALUES (1, 'msTeams'), (2, 'Telephony');
-- Telephony is off until switched on in the settings of its service (read as the Telephony service's ENABLED and CTIEnabled)
INSERT INTO GlobalConfig (GLOBALCONFIGID, HELPDESKID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (96101, 1, 'Telephony', 'ENABLED', 'false'), (96102, 1, 'Telephony', 'CTIEnabled', 'false');

-- The program's own product tours, shown on every portal (no HELPDESKID): the tour player records a user's progress on these only (ProductTourUtil.updateUserTourProgress; ids 89760-)
INSERT INTO TOUR_DETAILS (TOURID, MODULE, LANGUAGE, ISDEFAULT, ISENABLED, ISPUBLISHED) VALUES
    (89760, 'request', 'en', FALSE, TRUE, TRUE), (89761, 'change', 'en', FALSE, TRUE, TRUE), (89762, 'project', 'en', FALSE, TRUE, TRUE),
    (89763, 'cmdb', 'en', FALSE, TRUE, TRUE), (89764, 'release', 'en', FALSE, TRUE, TRUE), (89765, 'SSP', 'en', TRUE, TRUE, TRUE);

-- Generated ids go on from 1000
ALTER TABLE HelpDeskDetails ALTER COLUMN ID RESTART WITH 1000;
ALTER TABLE AaaOrganization ALTER COLUMN ORG_ID RESTART WITH 1000;
ALTER TABLE SDOrganization ALTER COLUMN ORG_ID RESTART WITH 1000;
ALTER TABLE StatusDefinition ALTER COLUMN STATUSID RESTART WITH 1000;
ALTER TABLE PriorityDefinition ALTER COLUMN PRIORITYID RESTART WITH 1000;
ALTER TABLE LevelDefinition ALTER COLUMN LEVELID RESTART WITH 1000;
ALTER TABLE ModeDefinition ALTER COLUMN MODEID RESTART WITH 1000;
ALTER TABLE ImpactDefinition ALTER COLUMN IMPACTID RESTART WITH 1000;
ALTER TABLE UrgencyDefinition ALTER COLUMN URGENCYID RESTART WITH 1000;
ALTER TABLE RequestTypeDefinition ALTER COLUMN REQUESTTYPEID RESTART WITH 1000;
ALTER TABLE ApprovalStatusDefinition ALTER COLUMN STATUSID RESTART WITH 1000;
ALTER TABLE OLAStatusDefinition ALTER COLUMN STATUS_ID RESTART WITH 1000;
ALTER TABLE RequestTemplate_List ALTER COLUMN TEMPLATEID RESTART WITH 1000;
ALTER TABLE AaaRole ALTER COLUMN ROLE_ID RESTART WITH 1000;
ALTER TABLE AaaUser ALTER COLUMN USER_ID RESTART WITH 1000;
ALTER TABLE AaaLogin ALTER COLUMN LOGIN_ID RESTART WITH 1000;
ALTER TABLE AaaAccount ALTER COLUMN ACCOUNT_ID RESTART WITH 1000;
ALTER TABLE AaaContactInfo ALTER COLUMN CONTACTINFO_ID RESTART WITH 1000;
ALTER TABLE PortalUsers ALTER COLUMN ID RESTART WITH 1000;
ALTER TABLE UserSiteMapping ALTER COLUMN USERSITEMAPPINGID RESTART WITH 1000;
ALTER TABLE SDAuthorizedRole ALTER COLUMN SDROLEID RESTART WITH 1000;
ALTER TABLE Change_StageDefinition ALTER COLUMN WFSTAGEID RESTART WITH 1000;
ALTER TABLE Change_StatusDefinition ALTER COLUMN WFSTATUSID RESTART WITH 1000;
ALTER TABLE ChangeRoles ALTER COLUMN ROLEID RESTART WITH 1000;
ALTER TABLE ReleaseStageDefinition ALTER COLUMN STAGEID RESTART WITH 1000;
ALTER TABLE ReleaseRoles ALTER COLUMN ROLEID RESTART WITH 1000;
ALTER TABLE ReleaseTemplateDetails ALTER COLUMN TEMPLATEID RESTART WITH 1000;
ALTER TABLE ProjectStatus ALTER COLUMN STATUSID RESTART WITH 1000;
ALTER TABLE ProjectPermission ALTER COLUMN PERMISSIONID RESTART WITH 1000;
ALTER TABLE ProjectRoles ALTER COLUMN ROLEID RESTART WITH 1000;
ALTER TABLE AI_Module ALTER COLUMN MODULEID RESTART WITH 1000;
ALTER TABLE TaskEngine_Task ALTER COLUMN TASK_ID RESTART WITH 1000;
ALTER TABLE Schedule ALTER COLUMN SCHEDULE_ID RESTART WITH 1000;
ALTER TABLE ZiaBot_Status ALTER COLUMN ID RESTART WITH 1000;
ALTER TABLE ZiaBot_Details ALTER COLUMN ID RESTART WITH 1000;
ALTER TABLE GlobalConfig ALTER COLUMN GLOBALCONFIGID RESTART WITH 1000;
ALTER TABLE CustomFilterDetails ALTER COLUMN FILTERID RESTART WITH 1000;
ALTER TABLE Services ALTER COLUMN SERVICEID RESTART WITH 1000;

-- The events a field and form rule of a template runs on (WOTemplateUtil.getRulesObject keys the rules by them)
INSERT INTO RuleEventTypes (RULETYPE) VALUES ('onform_load'), ('onfield_change'), ('onform_submit');
-- The approval action that needs a comment when comments are mandated (the bot's approval card reads it).
INSERT INTO GlobalConfig (GLOBALCONFIGID, HELPDESKID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (94001, 1, 'ApprovalAction', 'ActionNameForMandateComments', 'all');
-- Who is mailed when an approver acts on a request's approval ($TicketOwner, $ApprovalSender ...): no one until the notification rules name them
INSERT INTO GlobalConfig (GLOBALCONFIGID, HELPDESKID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (94002, 1, 'Notification_For_Approval_Action', 'UsersToNotify', '');
-- How long after its denial a request is closed (RequestMLAUtil.setAutoCloseTimeOnDenial): 0 days 0 hours closes it at once
INSERT INTO GlobalConfig (GLOBALCONFIGID, HELPDESKID, CATEGORY, PARAMETER, PARAMVALUE) VALUES (94003, 1, 'CLOSE_REQUEST_ON_DENIAL', 'CLOSE_DELAY_DAYS', '0'), (94004, 1, 'CLOSE_REQUEST_ON_DENIAL', 'CLOSE_DELAY_HOURS', '0');
-- A change's or release's levels already sent or answered go only by the system user's delete (a workflow change's revisited stage, CMSubmission)
INSERT INTO ChangeConfigurations (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ChangeApprovals', 'DeleteWorkflowApprovalLevels', 'true');
INSERT INTO ReleaseConfigurations (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('ReleaseApprovals', 'DeleteWorkflowApprovalLevels', 'true');
-- Mails to a project's new owner, and to its former owner when it passes to another (ProjectListener)
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT, EMAILPROPERTY) VALUES
    (98001, 'Notify_ProjectAssign', 'Project', 'Notify_ProjectAssign', TRUE, 'Project $Title is assigned to you', 'The project $Title has been assigned to you.<br>Owner: $Owner<br>$ProjectLink', 'Ownerid'),
    (98002, 'Notify_ProjectReAssign', 'Project', 'Notify_ProjectReAssign', TRUE, 'Project $Title is assigned to another owner', 'The project $Title is no longer assigned to you.<br>$ProjectLink', 'PreviousOwner');
-- Mail to a project's owner when a milestone of the project is rescheduled (ProjectListener)
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT, EMAILPROPERTY) VALUES
    (98003, 'Notify_Project_MileStoneReScheduled', 'MileStone', 'Notify_Project_MileStoneReScheduled', TRUE, 'Milestone $Title of project $ProjectTitle is rescheduled', 'Dear $ProjectOwner,<br>The milestone $Title now ends on $ScheduleEnd.<br>$MileStoneLink', 'ProjectOwnerID');
-- Default notification of a change status (status admin)
INSERT INTO ChangeNotificationTemplate (NOTIFICATIONID, SUBJECT, CONTENT, ISDEFAULT) VALUES (99001, 'Change status updated', 'The status of the change was set by $StatusSetBy.<br>Comments: $StatusComments<br>$ChangeLink', TRUE);

-- Mails to the technicians and requesters of a problem's incidents, sent by the problem's closure actions pr_not_tech / pr_not_req (ids 89500-)
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES
    (89500, 'PR_NOT_TECH', 'Problem', 'E-Mail', TRUE, 'Problem ##$ProblemID## : $Title', 'The problem $Title behind the request you work on has been closed.'),
    (89501, 'PR_NOT_REQ', 'Problem', 'E-Mail', TRUE, 'Problem ##$ProblemID## : $Title', 'The problem $Title behind your request has been closed.');
-- The mails and SMS of a problem added, assigned or closed over the API (ProblemAPIUtil.checkAndTriggerNotification): the
-- assigned ones go to the problem's technician, the created and closed ones to the users of their escalation lists: off and
-- none until the notification rules name them
INSERT INTO EscalateToMediator (ESCALATETOID) VALUES (89502), (89503), (89504);
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT, ESCALATETOID) VALUES
    (89502, 'ProblemCreated', 'Problem', 'ProblemCreated', FALSE, 'New problem ##$ProblemID## : $Title', 'A new problem $Title has been added.<br>Priority: $Priority<br>$ProblemLink', 89502),
    (89503, 'ProblemCreated_SMS', 'Problem', 'ProblemCreated_SMS', FALSE, 'Problem $ProblemID', 'New problem: $Title', 89503),
    (89504, 'ProblemClosed', 'Problem', 'ProblemClosed', FALSE, 'Problem ##$ProblemID## : $Title is closed', 'The problem $Title has been closed.<br>$ProblemLink', 89504),
    (89505, 'ProblemAssigned', 'Problem', 'ProblemAssigned', TRUE, 'Problem ##$ProblemID## : $Title is assigned to you', 'Dear $Technician,<br>the problem $Title is assigned to you.<br>Priority: $Priority<br>$ProblemLink', NULL),
    (89506, 'ProblemAssigned_SMS', 'Problem', 'ProblemAssigned_SMS', TRUE, 'Problem $ProblemID', 'Assigned to you: $Title', NULL);
-- The mail asking approvers to approve a request (get_approval_notification_content) (ids 88600-)
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES
    (88600, 'Approval_Notification', 'Request', 'Approval_Notification', TRUE, 'Approval needed: ${subject}', 'The request ${subject} is waiting for your approval.<br>$RequestLink');
-- The mails asking the approvers of a request's levels 1 to 5 to approve (RequestMLAUtil.apprLevelNotiftypeMap)
INSERT INTO NotificationContent (NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES
    ('Approval_Request_Level1', 'Request', 'Approval_Request_Level1', TRUE, 'Approval required for request ##$RequestId## : $Title', 'The request $Title from $RequesterName is waiting for your approval (level 1).<br>$ApprovalLink'),
    ('Approval_Request_Level2', 'Request', 'Approval_Request_Level2', TRUE, 'Approval required for request ##$RequestId## : $Title', 'The request $Title from $RequesterName is waiting for your approval (level 2).<br>$ApprovalLink'),
    ('Approval_Request_Level3', 'Request', 'Approval_Request_Level3', TRUE, 'Approval required for request ##$RequestId## : $Title', 'The request $Title from $RequesterName is waiting for your approval (level 3).<br>$ApprovalLink'),
    ('Approval_Request_Level4', 'Request', 'Approval_Request_Level4', TRUE, 'Approval required for request ##$RequestId## : $Title', 'The request $Title from $RequesterName is waiting for your approval (level 4).<br>$ApprovalLink'),
    ('Approval_Request_Level5', 'Request', 'Approval_Request_Level5', TRUE, 'Approval required for request ##$RequestId## : $Title', 'The request $Title from $RequesterName is waiting for your approval (level 5).<br>$ApprovalLink');
-- The mail asking a change's approvers to approve it (change get_notification_content, ChangeApprovalHandler)
INSERT INTO NotificationContent (NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES
    ('Approval_Change', 'Change', 'Approval_Change', TRUE, 'Approval needed: change $Title', 'The change $Title is waiting for your approval at the level $ApprovalLevelName.<br>$ApprovalLink');
-- The reply and forward a technician composes on a request (SDNotifyAction; ids 88910-)
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES
    (88910, 'RequestReply_E-Mail', 'Request', 'E-Mail', TRUE, 'Re: $Title ##$RequestId##', '$RequesterName,<br><br>about your request $Title:<br><br>$Description'),
    (88911, 'RequestForward_E-Mail', 'Request', 'E-Mail', TRUE, 'Fwd: $Title ##$RequestId##', 'Forwarded request $Title from $RequesterName:<br><br>$Description');
-- The mail or SMS to a request's technician and the recommended-template mail a technician composes (SDNotifyAction)
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, NOTIFYMODE, ISENABLED, SUBJECT, CONTENT) VALUES
    (88912, 'ReqTechNotify_E-Mail', 'Request', 'E-Mail', 'E-Mail', TRUE, 'Request ##$RequestId## : $Title', 'Dear $Technician,<br><br>about the request $Title:<br><br>$Description'),
    (88913, 'Technician_SMS', 'Request', 'SMS', 'SMS', TRUE, 'Request $RequestId', '$Title : $Status'),
    (88914, 'RecommendTemplate_E-Mail', 'Request', 'E-Mail', 'E-Mail', TRUE, 'Re: $Title ##$RequestId##', '$RequesterName,<br><br>please raise your request $Title again with this template: $Recommend_Template_Link');
-- The request mails of WorkOrderUtil.notifyOnRequest, one <kind>_E-Mail template per kind its callers send: off, as the
-- notification rules page starts them (its switches and DefaultConfigValue's flags are off until ticked); Technician,
-- RequesterAck, RequesterInfo, Technician_Thread and RequesterAck_Thread go by the page's DefaultConfigValue flag or
-- EMailNotification setting alone, their rows holding only subject and content
INSERT INTO NotificationContent (NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES
    ('Technician_E-Mail', 'Request', 'Technician_E-Mail', FALSE, 'Request ##$RequestId## : $Title is assigned to you', 'Dear $Technician,<br>the request $Title from $RequesterName is assigned to you.<br>Status: $Status'),
    ('TechIntimation_E-Mail', 'Request', 'TechIntimation_E-Mail', FALSE, 'New request ##$RequestId## : $Title', 'Dear $Technician,<br>a new request $Title has been raised by $RequesterName.'),
    ('RequestAssignReqrNotify_E-Mail', 'Request', 'RequestAssignReqrNotify_E-Mail', FALSE, 'Request ##$RequestId## : $Title is assigned', 'Dear $RequesterName,<br>your request $Title is assigned to $Technician.'),
    ('RequesterAck_E-Mail', 'Request', 'RequesterAck_E-Mail', FALSE, 'Request ##$RequestId## : $Title is received', 'Dear $RequesterName,<br>your request $Title has been received.<br>Status: $Status'),
    ('EmailCCUsers_NewRequest_E-Mail', 'Request', 'EmailCCUsers_NewRequest_E-Mail', FALSE, 'Request ##$RequestId## : $Title is received', 'The request $Title from $RequesterName, on which you are copied, has been received.'),
    ('RequestResolved_E-Mail', 'Request', 'RequestResolved_E-Mail', FALSE, 'Request ##$RequestId## : $Title is resolved', 'Dear $RequesterName,<br>your request $Title has been resolved.<br>Status: $Status'),
    ('EmailCCUsers_ReqResolved_E-Mail', 'Request', 'EmailCCUsers_ReqResolved_E-Mail', FALSE, 'Request ##$RequestId## : $Title is resolved', 'The request $Title from $RequesterName, on which you are copied, has been resolved.'),
    ('RequesterInfo_E-Mail', 'Request', 'RequesterInfo_E-Mail', FALSE, 'Request ##$RequestId## : $Title is closed', 'Dear $RequesterName,<br>your request $Title has been closed.<br>Status: $Status'),
    ('EmailCCUsers_ReqClosed_E-Mail', 'Request', 'EmailCCUsers_ReqClosed_E-Mail', FALSE, 'Request ##$RequestId## : $Title is closed', 'The request $Title from $RequesterName, on which you are copied, has been closed.'),
    ('RequestCloseTechNotify_E-Mail', 'Request', 'RequestCloseTechNotify_E-Mail', FALSE, 'Request ##$RequestId## : $Title is closed', 'Dear $Technician,<br>the request $Title from $RequesterName has been closed.'),
    ('Technician_Thread_E-Mail', 'Request', 'Technician_Thread_E-Mail', FALSE, 'Re: $Title ##$RequestId##', 'Dear $Technician,<br>$RequesterName has replied on the request $Title.'),
    ('RequesterAck_Thread_E-Mail', 'Request', 'RequesterAck_Thread_E-Mail', FALSE, 'Re: $Title ##$RequestId##', 'Dear $RequesterName,<br>your reply on the request $Title has been added.'),
    ('Notify_Req_On_Tech_Thread_E-Mail', 'Request', 'Notify_Req_On_Tech_Thread_E-Mail', FALSE, 'Re: $Title ##$RequestId##', 'Dear $RequesterName,<br>$Technician has replied on your request $Title.');
-- Mail to a request's technician when a note is added with notify technician (RequestNotesAPIUtil)
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES
    (88915, 'AddedNotes_E-Mail', 'Request', 'E-Mail', TRUE, 'Note added to request ##$RequestId##', 'A note was added to the request $Title by $NoteMadeBy on $NoteTime:<br><br>$NoteDesc');
-- Mail to the users a request's note mentions (RequestNotesAPIUtil.getEmailNotificationTemplate)
INSERT INTO NotificationContent (NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES
    ('Request_Notes_Mention', 'Request', 'Request_Notes_Mention', TRUE, 'You are mentioned in a note of request ##$RequestId##', 'You are mentioned in a note of the request $Title.');
-- Reply to a mail whose sender may not create requests (MailAPI)
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES
    (88916, 'RequestRejection_E-Mail', 'Request', 'E-Mail', TRUE, 'Re: $subject', 'Dear $username,<br><br>no request can be created from your mail address, so your mail was not taken as a request.');

-- Mail to the users of an SLA escalation when a request passes its escalation time (SLAEscalation)
INSERT INTO NotificationContent (NAME, MODULE, NOTIFICATIONTYPE, ISENABLED, SUBJECT, CONTENT) VALUES
    ('SLA_Escalation', 'Request', 'E-Mail', TRUE, 'Request ##$RequestId## is past its due time', 'The request $Title has passed its due time and is escalated to you.<br>Priority: $Priority');

-- Chat bot nodes, one per node of the shipped flow (ZIA/bot/sdpbot.json), enabled: the node checks
-- (SDPSubRoutines.nodeValidator) and the node metrics and hit counts read them by NODE_ID
INSERT INTO ZiaBot_NodeDetails (NODE_ID, ISENABLED) VALUES
    (1, TRUE), (2, TRUE), (3, TRUE), (4, TRUE), (5, TRUE), (7, TRUE), (8, TRUE), (9, TRUE), (11, TRUE), (15, TRUE),
    (19, TRUE), (24, TRUE), (25, TRUE), (26, TRUE), (30, TRUE), (32, TRUE), (33, TRUE), (37, TRUE), (38, TRUE), (39, TRUE),
    (40, TRUE), (41, TRUE), (42, TRUE), (43, TRUE), (44, TRUE), (45, TRUE), (54, TRUE), (55, TRUE), (56, TRUE), (57, TRUE),
    (58, TRUE), (77, TRUE), (79, TRUE), (100, TRUE), (110, TRUE), (150, TRUE), (190, TRUE), (200, TRUE), (201, TRUE), (300, TRUE),
    (320, TRUE), (330, TRUE), (331, TRUE), (380, TRUE), (410, TRUE), (450, TRUE), (550, TRUE), (580, TRUE), (770, TRUE), (780, TRUE),
    (781, TRUE), (6, TRUE), (78, TRUE), (12, TRUE), (120, TRUE), (16, TRUE), (160, TRUE), (21, TRUE), (22, TRUE), (61, TRUE),
    (62, TRUE), (63, TRUE), (64, TRUE), (65, TRUE), (66, TRUE), (67, TRUE), (68, TRUE), (610, TRUE), (620, TRUE), (630, TRUE),
    (640, TRUE), (650, TRUE), (660, TRUE), (670, TRUE), (680, TRUE), (34, TRUE), (340, TRUE), (46, TRUE), (47, TRUE), (48, TRUE),
    (49, TRUE), (50, TRUE), (51, TRUE), (52, TRUE), (203, TRUE), (202, TRUE);
-- Chat bot actions, one per action of the shipped flow, by the name the bot code counts its hits under
-- (ZiaBotUtil.loadActionHitCount: SDPSubRoutines' actions, DynaBotOps' variables, renamed for the
-- pending-approval lists and the request lists and counts); ID is the ZiaBot_Action_HitCount ACTION_ID
INSERT INTO ZiaBot_ActionDetails (ID, INTERNAL_NAME) VALUES
    (1, 'solution_recommendation'), (2, 'solution_satisfaction'), (3, 'create_request_in_solution_suggest'),
    (4, 'create_incident_template_request'), (5, 'order_resource'), (6, 'create_request_with_site'), (7, 'search_solutions'),
    (8, 'view_all_solutions'), (9, 'search_announcements'), (10, 'view_all_announcements'), (11, 'pickup_request'),
    (12, 'view_request_summary'), (13, 'assigntech_request'), (14, 'add_task_request'), (15, 'add_taskcomments_request'),
    (16, 'update_taskcomments_request'), (17, 'pickup_request_task'), (18, 'assigntech_request_task'), (19, 'add_notes_request'),
    (20, 'update_notes_requset'), (21, 'my_request_details'), (22, 'my_request_count'), (23, 'my_pending_approvals_request'),
    (24, 'my_pending_approvals_change'), (25, 'pendingapproval_summary'), (26, 'take_action'), (27, 'user_feedback_action'),
    (28, 'exit_bot_action');
-- Chat bot feedback ratings: the answer to the feedback node (200) and the value its metrics row keeps
INSERT INTO ZiaBot_Ratings (RATINGS, RATINGS_VALUE) VALUES ('happy', 1), ('sad', 0);
-- Request dashboard widgets that read settings (WidgetConvenienceOpUtil: the days of RequestsReceived/ClosedInLastXDays,
-- the minute ranges of RequestsApprochingSLA/ApproachingOLA); the program only reads them, the values are the code's own defaults
INSERT INTO DashboardWidget (WIDGETID, MODULE, WIDGETNAME) VALUES
    (96701, 'Request', 'RequestsReceivedInLastXDays'), (96702, 'Request', 'RequestsClosedInLastXDays'),
    (96703, 'Request', 'RequestsApprochingSLA'), (96704, 'Request', 'RequestsApproachingOLA');
INSERT INTO DashboardWidgetProperty (WIDGETID, PROPERTYNAME, PROPERTYVALUE) VALUES
    (96701, 'Request_Received_In_Last_X_Days', '20'), (96702, 'Request_Closed_In_Last_X_Days', '20'),
    (96703, 'Range1', '60'), (96703, 'Range2', '120'), (96703, 'Range3', '180'),
    (96704, 'Range1', '60'), (96704, 'Range2', '120'), (96704, 'Range3', '180');
