/*
 * Packs every entry of the "logs" folder in the working directory into logs.zip and streams that
 * archive to the client as a download, deleting the file afterwards.
 */
package de.jaldavo.ioespa.rest.controller;

import de.jaldavo.ioespa.helper.LoggerHelper;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.slf4j.Logger;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class LogsController {

    private final Logger logger = LoggerHelper.getLogger(getClass());

    /**
     * Synchronized because every request builds, streams and deletes the same logs.zip file, so
     * overlapping requests would overwrite or remove each other's archive.
     */
    @GetMapping("/logs")
    public synchronized void getLogs(HttpServletResponse response) throws IOException {
        response.setHeader("Content-Disposition", "attachment;filename=\"logs.zip\"");
        response.setContentType("application/octet-stream");
        response.setStatus(HttpServletResponse.SC_OK);

        File zip = zipLogs();

        try (FileInputStream in = new FileInputStream(zip)) {
            OutputStream out = response.getOutputStream();

            IOUtils.copy(in, out);
            out.close();
            // If copying throws, this deletion is skipped and the old archive stays until the next
            // zipLogs call removes it.
            boolean deleted = zip.delete();
            logger.debug("ZIP delete: {}", deleted);
        }
    }

    private File zipLogs() throws IOException {
        // listFiles returns null when the folder is missing or is not a directory, and that case
        // is turned into a NullPointerException.
        File[] logFiles = new File("logs").listFiles();
        if (logFiles == null) {
            logger.warn("Der Ordner \"logs\" wurde nicht gefunden");
            throw new NullPointerException("Keine Logs gefunden");
        }

        logger.trace("Logdateien werden in ZIP verpackt");

        File output = new File("logs.zip");
        // An existing logs.zip is removed first so that entries from an earlier run are not kept
        // in the new archive.
        if (output.exists()) {
            boolean deleted = output.delete();
            logger.debug("{} deleted: {}", output.getAbsolutePath(), deleted);
        }

        ZipFile zipFile = new ZipFile(output);
        ZipParameters zipParameters = new ZipParameters();

        for (File logFile : logFiles) {
            zipFile.addFile(logFile, zipParameters);
        }

        zipFile.close();

        return output;
    }
}
