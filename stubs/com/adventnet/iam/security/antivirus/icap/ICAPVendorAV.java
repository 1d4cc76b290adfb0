// Stand-in for the outside ICAP antivirus client: sends the file to the ICAP server of the settings (RESPMOD) and reads its verdict.
package com.adventnet.iam.security.antivirus.icap;

import com.adventnet.iam.security.antivirus.AVScanResult;
import com.adventnet.iam.security.antivirus.VendorAV;
import com.calvodex.servicedesk.security.IcapAvConfigurationImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ICAPVendorAV implements VendorAV<File> {

    private static Logger logger = Logger.getLogger(ICAPVendorAV.class.getName());

    private IcapAvConfigurationImpl configuration;

    private ICAPVendorAV(Object configuration) {
        this.configuration = (IcapAvConfigurationImpl) configuration;
    }

    public static ICAPVendorAV newInstance(Object configuration) {
        return new ICAPVendorAV(configuration);
    }

    // 204 (no change) is clean; a 200 that names an infection is a virus.
    public AVScanResult<File> scan(File file) throws Exception {
        String host = configuration == null ? null : configuration.getHost();
        if (host == null || host.trim().isEmpty()) {
            throw new IllegalStateException("No ICAP server is set (ICAP_HOST of SECURITY_SETTINGS)");
        }
        byte[] content = Files.readAllBytes(file.toPath());
        String httpHeader = "HTTP/1.1 200 OK\r\nContent-Length: " + content.length + "\r\n\r\n";
        String icapHeader = "RESPMOD icap://" + host + ":" + configuration.getPort() + "/" + configuration.getService() + " ICAP/1.0\r\n"
                + "Host: " + host + "\r\n"
                + "Allow: 204\r\n"
                + "Encapsulated: res-hdr=0, res-body=" + httpHeader.length() + "\r\n\r\n";
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, configuration.getPort()), 30000);
            socket.setSoTimeout(120000);
            OutputStream out = socket.getOutputStream();
            out.write((icapHeader + httpHeader).getBytes(StandardCharsets.ISO_8859_1));
            if (content.length > 0) {
                out.write((Integer.toHexString(content.length) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(content);
                out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();

            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String statusLine = in.readLine();
            if (statusLine == null || !statusLine.startsWith("ICAP/")) {
                throw new IllegalStateException("No ICAP answer from " + host);
            }
            int status = Integer.parseInt(statusLine.split(" ")[1]);
            String infection = null;
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                String name = line.contains(":") ? line.substring(0, line.indexOf(':')).trim() : "";
                if (name.equalsIgnoreCase("X-Infection-Found") || name.equalsIgnoreCase("X-Virus-ID") || name.equalsIgnoreCase("X-Violations-Found")) {
                    infection = line.substring(line.indexOf(':') + 1).trim();
                }
            }
            if (status == 204 || (status == 200 && infection == null)) {
                return new AVScanResult<File>(file, AVScanResult.Status.CLEAN, null);
            }
            if (status == 200) {
                logger.log(Level.INFO, "Infection found in {0}: {1}", new Object[]{file.getName(), infection});
                return new AVScanResult<File>(file, AVScanResult.Status.VIRUS_DETECTED, infection);
            }
            throw new IllegalStateException("ICAP server " + host + " answered " + statusLine);
        }
    }

    public void close() {
        configuration = null;
    }
}
