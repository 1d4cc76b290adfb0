package com.adventnet.servicedesk.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.sla.internal.SLAAuditService;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.AeSdpBridgeImpl;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.jobscheduler.JobScheduler;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Starts the service desk: the database (schema and seed data when empty), embedded Tomcat on
 * localhost with src/main/webapp as the web application, then the schedulers and the start-up service,
 * the Zia default training and the Zia bot.
 * It runs in the bin folder of its server home, as the product does: the working directory's parent
 * is the server home (server.home, set to it when not given).
 * Settings: sdp.port (default 8080), sdp.webapp (default src/main/webapp of the server home), sdp.db.url.
 */
public class ServiceDeskServer {

    private static Logger logger = Logger.getLogger(ServiceDeskServer.class.getName());

    public static void main(String[] args) throws Exception {
        if (RelationalAPI.getInstance().initSchema()) {
            logger.log(Level.INFO, "Schema and seed data loaded");
        }
        Tomcat tomcat = start(Integer.getInteger("sdp.port", 8080));
        startSchedulers();
        tomcat.getServer().await();
    }

    public static Tomcat start(int port) throws Exception {
        // the code reads the server home from server.home too, with no default of its own
        System.setProperty("server.home", new File(SDDataManager.getInstance().getRootDir()).getPath());
        File webapp = new File(System.getProperty("sdp.webapp", SDDataManager.getInstance().getRootDir() + "src/main/webapp")).getAbsoluteFile();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("sdp-tomcat").toString());
        tomcat.setHostname("localhost");
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "localhost");
        Context context = tomcat.addWebapp("", webapp.getPath());
        // The application's classes and libraries come from the class path that started the server.
        context.setParentClassLoader(ServiceDeskServer.class.getClassLoader());
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        tomcat.start();
        logger.log(Level.INFO, "ServiceDesk started on http://localhost:{0}/", String.valueOf(tomcat.getConnector().getLocalPort()));
        return tomcat;
    }

    public static void startSchedulers() throws Exception {
        JobScheduler.start();
        Scheduler.getInstance().start();
        try {
            // The start-up service: create() then start() (it sets up the schedules); stop() and destroy() when the program ends.
            SLAAuditService slaAuditService = new SLAAuditService();
            slaAuditService.create(DataAccess.constructDataObject());
            slaAuditService.start();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                slaAuditService.stop();
                slaAuditService.destroy();
            }));
        } catch (Exception e) {
            logger.log(Level.SEVERE, "SLAAuditService could not be started", e);
        }
        // The schedules the start-up service does not set up: approval reminders, due timer stages, Zia updates, mail fetching.
        String[][] schedules = {{"ApprovalReminderSchedule", "ApprovalReminderTemplate"}, {"TimerSchedule", "TimerScheduleTemplate"},
            {"AIUpdateSchedule", "AIUpdateTemplate"}, {"AIDailyUpdateSchedule", "AIUpdateTemplate"}, {"MailFetchingSchedule", "MailFetchingTemplate"}};
        for (String[] schedule : schedules) {
            try {
                scheduleTask(schedule[0], schedule[1]);
            } catch (Exception e) {
                logger.log(Level.SEVERE, schedule[1] + " could not be scheduled on " + schedule[0], e);
            }
        }
        AeSdpBridgeImpl bridge = new AeSdpBridgeImpl();
        try {
            bridge.addDefaultAITraining();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Zia default training failed", e);
        }
        try {
            bridge.loadZiaBot();
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Zia bot could not be loaded", e);
        }
    }

    // The template's task runs on the schedule; a schedule stored before was started again by Scheduler.start().
    private static void scheduleTask(String scheduleName, String templateName) throws Exception {
        Object scheduleId = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, QueryConstants.EQUAL)).getFirstValue("Schedule", "SCHEDULE_ID");
        if (scheduleId != null && !DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL)).isEmpty()) {
            return;
        }
        DataObject taskInput = DataAccess.constructDataObject();
        taskInput.addRow(new Row("Task_Input"));
        Scheduler.getInstance().scheduleTask(scheduleName, templateName, taskInput, 2, 500, -1, "ServiceDeskCommon");
    }
}
