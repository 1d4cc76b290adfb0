/*
 * Sends notifications for task, project and milestone changes. sendNotification builds one
 * variable-to-value map for the entity. Then, for each named notification type, it loads that
 * type's form. If the form is enabled, it picks the recipient user IDs, fills the subject and
 * content templates from the map, and sends an e-mail or SMS to each recipient. The same map feeds
 * template substitution and the milestone recipient lookup, and the single recipient and the last
 * message ID are written back onto the form. Exceptions in this flow are printed and swallowed, so
 * callers see no failure.
 */
package com.calvodex.sdpod.v3api.utils.project;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotifyUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.TaskUtil;
import com.calvodex.servicedesk.notification.form.NotificationContentForm;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This util class is used to send notification for Project module entities like Project,Task
 */
public class NotificationUtil
{
  private static NotificationUtil instance = null;

  /**
   * Creates the shared instance on the first call and returns that same instance on later calls.
   */
  public static NotificationUtil getInstance()
  {
    if (instance != null)
    {
      return instance;
    }
    instance = new NotificationUtil();
    return instance;
  }

  private HashMap<String, Object> getModuleVaribaleToFormMap(String module, EntityBeanObject new_beanobj, EntityBeanObject old_beanobj) throws Exception
  {
    HashMap<String, Object> variableToForm = null;
    // Matched by suffix, so any entity name ending in "task" uses the task map, while project and
    // milestone need an exact name. Any other name yields a null map, which later leaves templates
    // and recipients untouched by substitution.
    if (module.endsWith("task"))
    {
      variableToForm = TaskUtil.getInstance().getTaskVariableMap(new_beanobj);
    }
    else if ("project".equals(module))
    {
      // The project map is the only one built from both the new and the old bean.
      variableToForm = ProjectUtil.getInstance().getProjectValuesMapForNotification(new_beanobj, old_beanobj);
    }
    else if ("milestone".equals(module))
    {
      variableToForm = ProjectUtil.getInstance().getMilestoneValuesMapForNotification(new_beanobj);
    }

    return variableToForm;
  }

  private String replaceModuleVaribales(String content, HashMap<String, Object> variableToKeyMap, Boolean isContent) throws Exception
  {
    // A null map means no substitution at all: the template is returned as it is, skipping the
    // empty-link removal and HTML cleaning below.
    if (variableToKeyMap == null)
    {
      return content;
    }
    ArrayList<String> keys = new ArrayList<String>(variableToKeyMap.keySet());

    for (int i = 0; i < keys.size(); i++)
    {
      String variable = keys.get(i);
      // Only variables whose "$"-prefixed name occurs in the text are looked up and replaced, so
      // unused map entries cost nothing.
      if (content.indexOf("$" + variable) >= 0)
      {
        Object value = (String) variableToKeyMap.get(variable);
        // In the body only, values of keys containing "Title" are HTML-encoded and their line
        // breaks turned into <br> tags, so the text shows as typed inside the HTML body.
        if (value != null && isContent && variable.contains("Title"))
        {
          String temp = value.toString();
          temp = XSSEncoder.getInstance().encodeHTML(temp.toString());
          value = temp.replaceAll("\r\n|\n", "<br>");
        }
        content = StringUtil.getInstance().replaceNotificationVariable(content, value, variable);
      }
    }
    // Removes anchors whose href ended up empty after substitution.
    content = content.replaceAll("\\<a href=''></a>", "");

    // Get Clean HTML
    if (isContent)
    {
      content = StringUtil.getInstance().getCleanHTML(content);
    }
    return content;
  }

  /**
   * Dispatches on the form's module name ("Task", "Project", "MileStone") to the matching
   * recipient lookup and passes the form's e-mail property. These names are capitalised, unlike
   * the entity names used for the variable map. Returns null for any other module or when the
   * lookup throws.
   */
  private List<Long> getUsersForNotification(EntityBeanObject newBean, EntityBeanObject oldBean,
      NotificationContentForm notifyForm, HashMap variableToKeyMap)
  {
    try
    {
      String moduleName = notifyForm.getModule();
      String formEmailProperty = notifyForm.getFormEmailProperty();
      if ("Task".equals(moduleName))
      {
        return TaskUtil.getInstance().getUsersForTaskNotification(newBean, oldBean, formEmailProperty);
      }
      else if ("Project".equals(moduleName))
      {
        return ProjectUtil.getInstance().getUsersForProjectNotification(newBean, oldBean, formEmailProperty);
      }
      else if ("MileStone".equals(moduleName))
      {
        return ProjectUtil.getInstance().getUsersForMilestoneNotification(newBean, oldBean, formEmailProperty, variableToKeyMap);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  private List<Long> getUsersToNotify(EntityBeanObject newBean, EntityBeanObject oldBean, NotificationContentForm notifyForm,
      HashMap variableToKeyMap) throws Exception
  {
    List<Long> userids = getUsersForNotification(newBean, oldBean, notifyForm, variableToKeyMap);

    if (userids == null)
    {
      return null;
    }
    // if Intelligent notification is enabled, remove the logged in user
    if (ServiceDeskUtil.getInstance().isIntelligentNotificationEnabled())
    {
      // With intelligent notification on, the user making the change is dropped from the
      // recipients; remove(Object) drops the first equal Long.
      Long userID = ServiceDeskUtil.getInstance().getUserId();
      userids.remove(userID);
    }
    // An empty list is reported as null, so the caller sends nothing for this notification type.
    if (userids.isEmpty())
    {
      return null;
    }

    // A lone recipient is recorded on the form; with several recipients, the form's recipient ID
    // is left unchanged.
    if (userids.size() == 1)
    {
      notifyForm.setRecipientUserID(userids.get(0));
    }

    return userids;
  }

  public void sendNotification(EntityBeanObject newBean, EntityBeanObject oldBean, ArrayList<String> notTypes) throws Exception
  {
    // Either newBean or oldBean must be non-null; the old bean supplies the entity name when there
    // is no new one.
    String entityName = newBean != null ? newBean.getEntityOrRelationName() : oldBean.getEntityOrRelationName();
    try
    {
      // Map for Variable/Values for the module
      HashMap<String, Object> variableToKeyMap = getModuleVaribaleToFormMap(entityName, newBean, oldBean);
      for (int i = 0; i < notTypes.size(); i++)
      {
        // Notification detail form
        NotificationContentForm notifyForm = NotifyUtil.getInstance().getNotificationDetailsForm(notTypes.get(i).toString());
        // Disabled notification types are skipped without looking up recipients.
        if (notifyForm.getIsenabled() == true)
        {
          // Get Users to notify.
          List<Long> users = getUsersToNotify(newBean, oldBean, notifyForm, variableToKeyMap);

          if (users != null)
          {
            // Subject and Description
            String title = replaceModuleVaribales(notifyForm.getSubject(), variableToKeyMap, false);
            String desc = replaceModuleVaribales(notifyForm.getContent(), variableToKeyMap, true);

            // Prepare the recipients
            String messageID = null;
            Boolean isHTML = ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
            ArrayList<String> toAddresses = new ArrayList<String>();
            String notifyMode = notifyForm.getNotifyMode();

            for (Long user : users)
            {
              String address = ServiceDeskUtil.getInstance().getUserEMailID(user);

              // An address already used is skipped unless the form allows duplicates, and a null
              // address always passes this check.
              if (notifyForm.getIsDuplicateAddressAllowed() || (address == null) || !toAddresses.contains(address))
              {
                // Only non-empty addresses other than the literal text "null" are recorded for the
                // duplicate check; the send below happens even when the address is not recorded.
                if (address != null && !"".equals(address) && !address.equals("null"))
                  toAddresses.add(address);

                if (notifyMode.equals("E-Mail"))
                {
                  if (isHTML)
                  {
                    // In HTML mode each recipient gets a separate copy with the Username variable
                    // replaced by that user's name.
                    String replacedDesc = StringUtil.getInstance().replaceNotificationVariable(desc,
                        ServiceDeskUtil.getInstance().getUserName(user), "Username");
                    // messageID is overwritten per recipient, so the form ends up with the ID of
                    // the last e-mail sent, or null if no e-mail was sent.
                    messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(address, title, replacedDesc, null,
                        null);
                    toAddresses.add(address);
                  }
                  else
                  {
                    // Plain-text mail uses the shared description, with no per-user name
                    // replacement.
                    messageID = NotificationFactory.getInstance().sendMailNotification(address, title, desc, null);
                  }
                }
                else if (notifyMode.equals("SMS"))
                {
                  String module = null;
                  Long moduleId = null;
                  Long loggedInUserID = ServiceDeskUtil.getInstance().getUserId();
                  NotificationFactory.getInstance().sendSMSNotification(module, moduleId, address, title, desc, loggedInUserID);
                }
              }
            }
            // Set the message id to the form
            notifyForm.setNotificationMessageID(messageID);
          }
        }
      }
    }
    catch (Exception e)
    {
      // Any failure stops the remaining notification types and is only printed.
      e.printStackTrace();
    }
  }

}
