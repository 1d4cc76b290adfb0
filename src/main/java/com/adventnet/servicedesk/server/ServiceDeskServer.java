package com.adventnet.servicedesk.server;

import java.io.File;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * Starts the service desk: embedded Tomcat on localhost with src/main/webapp as the web application.
 * Settings: sdp.port (default 8080), sdp.webapp (default src/main/webapp).
 */
public class ServiceDeskServer {

    private static Logger logger = Logger.getLogger(ServiceDeskServer.class.getName());

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = start(Integer.getInteger("sdp.port", 8080));
        tomcat.getServer().await();
    }

    public static Tomcat start(int port) throws Exception {
        File webapp = new File(System.getProperty("sdp.webapp", "src/main/webapp")).getAbsoluteFile();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("sdp-tomcat").toString());
        tomcat.setHostname("localhost");
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", "localhost");
        Context context = tomcat.addWebapp("", webapp.getPath());
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        tomcat.start();
        logger.log(Level.INFO, "ServiceDesk started on http://localhost:{0}/", String.valueOf(tomcat.getConnector().getLocalPort()));
        return tomcat;
    }
}
