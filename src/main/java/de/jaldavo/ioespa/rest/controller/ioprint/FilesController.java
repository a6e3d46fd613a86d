/*
 * Serves the PDF area of the print profile. One handler renders the file list page from the file
 * service and the credential state. The other streams a single file from the config/pdfs
 * directory, resolved against the working directory, as a download.
 */
package de.jaldavo.ioespa.rest.controller.ioprint;

import de.jaldavo.ioespa.data.config.IOCredentials;
import de.jaldavo.ioespa.rest.responses.status.EAppName;
import de.jaldavo.ioespa.services.FileService;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.extern.slf4j.Slf4j;

import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Controller that handles all Files related request
 */
@Slf4j
@Profile("print")
@Controller
public class FilesController {

    private final IOCredentials credentials;
    private final FileService fileService;

    public FilesController(IOCredentials credentials, FileService fileService) {
        this.credentials = credentials;
        this.fileService = fileService;
    }

    @GetMapping(value = "/files/{fileName}")
    public void getFile(HttpServletResponse response, @PathVariable String fileName) throws IOException {
        // Both paths are made absolute and normalized so the prefix check below compares resolved
        // locations rather than raw text.
        Path baseDir = Paths.get("config/pdfs").toAbsolutePath().normalize();
        Path filePath = baseDir.resolve(fileName).normalize();
        // A name such as '../x' normalizes to a path outside baseDir and fails startsWith, and an
        // empty name resolves to baseDir itself; both get 404 before any header or body is
        // written.
        if (!filePath.startsWith(baseDir) || filePath.equals(baseDir)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        response.setHeader("Content-Disposition", String.format("attachment;filename=%s", fileName));
        response.setContentType("application/octet-stream");
        response.setStatus(200);
        File file = filePath.toFile();
        // try-with-resources closes the file stream, while the response stream is closed
        // explicitly once the whole file has been copied.
        try (FileInputStream in = new FileInputStream(file)) {
            OutputStream out = response.getOutputStream();
            IOUtils.copy(in, out);
            out.close();
        }
    }

    @GetMapping(value = "/files")
    public String getFilesPage(Model model, RedirectAttributes redirAttrs) {
        model.addAttribute("appName", EAppName.IOPrint);
        model.addAttribute("folderInfo", fileService.getFolderInfo());
        model.addAttribute("files", fileService.getAllPdfFiles());
        // Negated flag: true while the credentials report that the password has not been changed.
        model.addAttribute("defaultPassword", !credentials.isWasChanged());

        return "files";
    }
}
