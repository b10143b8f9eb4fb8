/*
 * Declares the settings the RFQ status scheduler job reads on each run. Each method is one
 * optional setting with a default: the server base URL, the Basic-Auth login, the object REST
 * path, the names of the status and end-date fields, the two integer status keys, and the zone
 * that defines "today".
 */
package com.sms.scheduler.config;

import aQute.bnd.annotation.metatype.Meta;

/**
 * The id equals the job component's configurationPid, so values saved under it reach the job's
 * activate method.
 */
@Meta.OCD(
    id = "com.acme.demo.config.UpdateRfqStatusConfiguration",
    localization = "content/Language",
    name = "update-rfq-status-configuration"
)
public interface UpdateRfqStatusConfiguration {

    @Meta.AD(
        name = "liferay-host", required = false, deflt = "http://203.0.113.10:8080"
    )
    public String liferayHost();

    @Meta.AD(
        name = "username", required = false, deflt = "test@liferay.com"
    )
    public String username();

    /**
     * Typed as a password attribute; the job joins it with the username into a Basic-Auth header.
     */
    @Meta.AD(
        name = "password", required = false, deflt = "test",
        type = Meta.Type.Password
    )
    public String password();

    @Meta.AD(
        name = "object-endpoint", required = false, deflt = "/o/c/quotations"
    )
    public String objectEndpoint();

    @Meta.AD(
        name = "status-field", required = false, deflt = "rFQStatus"
    )
    public String statusField();

    @Meta.AD(
        name = "end-date-field", required = false, deflt = "rFQEndDate"
    )
    public String endDateField();

    /**
     * The default is written as a string and converted to int by the metatype layer. The job
     * filters on this key and patches matching records to the evaluation key.
     */
    @Meta.AD(
        name = "open-status-key", required = false, deflt = "41512"
    )
    public int openStatusKey();

    @Meta.AD(
        name = "evaluation-status-key", required = false, deflt = "89270"
    )
    public int evaluationStatusKey();

    /**
     * Must be a valid ZoneId; an unknown id makes ZoneId.of throw inside the job, which then logs
     * the error and ends that run.
     */
    @Meta.AD(
        name = "time-zone-id", required = false, deflt = "Asia/Kolkata"
    )
    public String timeZoneId();
}
