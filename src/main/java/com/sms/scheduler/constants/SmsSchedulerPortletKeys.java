/*
 * Holds one string constant, the key identifying this module's portlet.
 */
package com.sms.scheduler.constants;

// ===============
// portlet keys
// ===============

public class SmsSchedulerPortletKeys {

	public static final String SMSSCHEDULER = "com_sms_scheduler_SmsSchedulerPortlet";

}
