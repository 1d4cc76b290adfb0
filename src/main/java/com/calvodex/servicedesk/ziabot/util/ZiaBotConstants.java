/*
 * Holds shared string ids for conversation nodes and buttons, plus two integer limits, all as
 * static compile-time constants. MessageFormatter reads the button ids when it builds summary
 * cards.
 */
package com.calvodex.servicedesk.ziabot.util;

/**
 * Node ids, button ids and limits used by the Zia bot.
 */

public class ZiaBotConstants {
	public static final String BOT_ID = "mainbot";
	public static final String SEPERATOR = ":::";
	/**
	 * Node ids are kept as digit strings rather than numbers, and every node value in this class
	 * is distinct.
	 */
	public static final String START_NODE = "1";
	public static final String FURTHER_ASSISTANCE_NODE = "100";
	public static final String FEEDBACK_NODE = "200";
	public static final String FEEDBACK_BUTTON_NODE = "202";
	public static final String UPDATE_TASK_COMMENT_NODE = "42";
	public static final String PICKUP_TASK_NODE = "46";
	public static final String ASSIGN_TASK_NODE = "49";
	public static final String REQUEST_INPUT_NODE = "2";
	public static final String SOLUTION_RECOMMENDED_NODE = "3";
	public static final String SOLUTION_SATISFIED_NODE = "4";
	public static final String SOLUTION_NOT_SATISFIED_NODE = "5";
	public static final String SERVICE_CATALOG_LIST_NODE = "6";
	public static final String SERVICE_TEMPLATE_LIST_NODE = "7";
	public static final String INCIDENT_CATALOG_LIST_NODE = "78";
	public static final String INCIDENT_TEMPLATE_LIST_NODE = "79";
	public static final String SOLUTION_TOPIC_LIST_NODE = "12";
	public static final String ANNOUNCEMENT_TYPE_LIST_NODE = "16";
	public static final String APPROVAL_LIST_NODE = "24";
	public static final String ADD_COMMENT_TASK_LIST_NODE = "40";
	public static final String UPDATE_COMMENT_TASK_LIST_NODE = "43";
	public static final String TASK_COMMENT_LIST_NODE = "44";
	public static final String PICKUP_TASK_LIST_NODE = "47";
	public static final String ASSIGN_TASK_LIST_NODE = "50";
	public static final String NOTES_LIST_NODE = "57";
	public static final String DETAIL_CATEGORY_LIST_NODE = "61";
	public static final String DETAIL_STATUS_LIST_NODE = "62";
	public static final String DETAIL_PRIORITY_LIST_NODE = "63";
	public static final String DETAIL_MODE_LIST_NODE = "64";
	public static final String COUNT_CATEGORY_LIST_NODE = "65";
	public static final String COUNT_STATUS_LIST_NODE = "66";
	public static final String COUNT_PRIORITY_LIST_NODE = "67";
	public static final String COUNT_MODE_LIST_NODE = "68";
	public static final String SITE_LIST_NODE = "77";
	/**
	 * botJSONObject sets these ids on the buttons it adds to summary cards. Yes and no go on the
	 * confirmation card, and take-action goes on approval summaries.
	 */
	public static final String YES_BUTTON_ID = "33";
	public static final String NO_BUTTON_ID = "34";
	public static final String TAKE_ACTION_BUTTON_ID = "32";
	public static final int MAX_MSG_LENGTH = 2000;
	public static final int SELECT_2_MAX_LENGTH = 10;

}
