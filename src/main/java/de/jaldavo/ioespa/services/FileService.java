/*
 * Stores received PDFs in a fixed folder and keeps only the newest N of them, while also offering
 * general helpers to read and write text files and classpath resources. save names each PDF from
 * its id and timestamp, writes it, prunes the folder through deleteOldFile and can attach an
 * external id as a user-defined file attribute. getAllPdfFiles reads that attribute back when it
 * lists the folder. Age is measured by last-modified time, and both the attribute encoding and
 * decoding use the platform default charset.
 */
package de.jaldavo.ioespa.services;

import de.jaldavo.ioespa.data.FileInfo;
import de.jaldavo.ioespa.data.FolderInfo;
import de.jaldavo.ioespa.data.printing.FileSavedInfo;
import de.jaldavo.ioespa.helper.LoggerHelper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.UserDefinedFileAttributeView;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.springframework.stereotype.Service;

@Service
public final class FileService {

    /**
     * Name of the user-defined file attribute that holds the external id; it only works where the
     * file system supports user-defined attributes.
     */
    private static final String ATTRIBUTE_EXTERNAL_ID = "EXTERNAL_ID";
    private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yy HH:mm:ss");

    /**
     * Relative path, so the folder is resolved against the process working directory.
     */
    public static final String FILES_FOLDER = "config/pdfs/";
    private final Logger logger = LoggerHelper.getLogger(getClass());

    @SuppressFBWarnings(value = "REC_CATCH_EXCEPTION")
    public FileSavedInfo save(String id, byte[] pdf, Optional<String> externalId, ZonedDateTime timestamp, Long numberSavedFiles) {
        String filePath = FILES_FOLDER + id + "_" + timestamp.toEpochSecond() + ".pdf";
        logger.debug("Saving file into {}", filePath);
        File file = createFile(filePath);
        if (file == null) {
            return FileSavedInfo.builder().saved(false).build();
        }
        try (var fos = new FileOutputStream(file)) {
            fos.write(pdf);
            logger.info("PDF File Saved {}", file.getName());
            // Pruning runs after the write, so the new file is counted and, being the most
            // recently modified, is among those kept.
            deleteOldFile(numberSavedFiles);
            // A failed attribute write is only logged; the result still reports saved as true.
            externalId.ifPresent(s -> {
                Path path = file.toPath();
                var fileAttributes = Files.getFileAttributeView(path, UserDefinedFileAttributeView.class);
                try {
                    fileAttributes.write(ATTRIBUTE_EXTERNAL_ID, Charset.defaultCharset().encode(s));
                } catch (IOException e1) {
                    logger.error("Could not write externalId attribute to file {}", file.getName(), e1);
                }
            });
            return FileSavedInfo.builder().saved(true).file(file).build();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            logger.error("PDF File Save FAILED  {}", file.getName(), e);
            return FileSavedInfo.builder().saved(false).build();
        }
    }


    /**
     * Creates missing parent folders and an empty file if needed; returns the File even when it
     * already existed, and null only on IOException.
     */
    public File createFile(String filePath) {
        var file = new File(filePath);
        try {
            // mkdirs returns false when the folder already exists, so this flag is only logged.
            var createdDir = file.getParentFile().mkdirs();
            logger.debug("{} created: {}", file.getParentFile().getAbsolutePath(), createdDir);
            if (!file.exists()) {
                var created = file.createNewFile();
                logger.debug("{} created: {}", filePath, created);
            }
            return file;
        } catch (IOException e) {
            logger.error("File Creation FAILED  {}", file.getName(), e);
        }
        return null;
    }

    /**
     * Keeps the numberSavedFiles newest files by last-modified time and deletes the rest; for
     * example 5 files with a limit of 3 delete the 2 oldest.
     */
    public void deleteOldFile(Long numberSavedFiles) {
        logger.trace("deleteOldFile()");
        File dir = new File(FILES_FOLDER);
        File[] files = dir.listFiles();

        if (files != null && files.length > numberSavedFiles) {
            logger.info("Number of saved files {} (Maximum: {}). Deleting old file.", files.length, numberSavedFiles);
            List<File> oldestFiles = Arrays.stream(files)
                    .sorted(Comparator.comparingLong(File::lastModified).reversed())
                    .skip(numberSavedFiles)
                    .collect(Collectors.toList());
            if (oldestFiles.isEmpty()) {
                logger.warn("No oldest files found");
                return;
            }

            oldestFiles.forEach(file -> {
                String fileName = file.getName();
                // Age is logged only; the deletion decision depends solely on position in the
                // sorted list.
                var lastModification = LocalDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneId.of("Europe/Berlin"));
                var now = LocalDateTime.now();
                var duration = Duration.between(lastModification, now);
                logger.info("Age of {}: {} ({})", fileName, lastModification.format(formatter), humanReadableFormat(duration));

                // A failed delete is logged and the remaining files are still processed.
                boolean isDelete = file.delete();
                if (isDelete) {
                    logger.info("File {} deleted", fileName);
                } else {
                    logger.warn("File {} was NOT delete", fileName);
                }
            });
        } else if (files != null) {
            logger.info("Number of saved files {} (Maximum: {}). Nothing to delete", files.length , numberSavedFiles);
        }
    }

    /**
     * Lists every file in the folder, newest first, and adds the external id where the attribute
     * exists; a missing folder gives an empty list.
     */
    public List<FileInfo> getAllPdfFiles() {
        logger.trace("getAllPdfFiles()");
        File dir = new File(FILES_FOLDER);
        File[] files = dir.listFiles();

        if (files == null || ArrayUtils.isEmpty(files)) {
            logger.debug("No files in directory");
            return new ArrayList<>();
        }

        return Arrays.stream(files)
                .sorted(Comparator.comparingLong(File::lastModified).reversed())
                .map(file -> {
                    var fileInfo = new FileInfo(file.getName(), file.lastModified(), file.length());

                    try {
                        var fileAttributes = Files.getFileAttributeView(file.toPath(), UserDefinedFileAttributeView.class);
                        if (fileAttributes.list().contains(ATTRIBUTE_EXTERNAL_ID)) {
                            var byteBuffer = ByteBuffer.allocate(fileAttributes.size(ATTRIBUTE_EXTERNAL_ID));
                            fileAttributes.read(ATTRIBUTE_EXTERNAL_ID, byteBuffer);
                            // flip switches the buffer from writing to reading so decode sees the
                            // bytes just read.
                            byteBuffer.flip();
                            fileInfo.setExternalId(Charset.defaultCharset().decode(byteBuffer).toString());
                        }
                    } catch (Exception e) {
                        logger.warn("File-Attributes for {} could not be read", file.getName(), e);
                    }

                    return fileInfo;
                })
                .collect(Collectors.toList());
    }

    /**
     * An empty file and a read error both yield Optional.empty, so callers cannot tell them apart.
     */
    public Optional<String> readFile(String filePath) {
        try {
            byte[] encoded = Files.readAllBytes(Paths.get(filePath));
            if (ArrayUtils.isEmpty(encoded)) {
                logger.debug("Successfully read {} file, file contains data \"\"", filePath);
                return Optional.empty();
            }
            String data = new String(encoded, StandardCharsets.UTF_8);
            logger.debug("Successfully read {} file, file contains data \"{}\"", filePath, data);
            return Optional.of(data);
        } catch (IOException e) {
            logger.error("Error read {} file", filePath);
            return Optional.empty();
        }
    }

    @SuppressFBWarnings(value = "DM_DEFAULT_ENCODING")
    public boolean writeFile(String fileName, String data) {
        logger.debug("writeFile file={}, data={}", fileName, data);
        // Its return is ignored; FileWriter below creates or truncates the file itself, and
        // createFile's main effect here is creating parent folders.
        createFile(fileName);
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileName))) {
            writer.write(data);
            logger.debug("Successfully write {} file, file contains data \"{}\"", fileName, data);
            return true;
        } catch (IOException e) {
            logger.error("Error to write file {}", fileName);
            return false;
        }
    }

    public Optional<String> readResourceAsString(String filePath) {
        // Class.getResourceAsStream resolves paths without a leading slash relative to this
        // class's package.
        InputStream inputConfigs = getClass().getResourceAsStream(filePath);
        if (inputConfigs == null) {
            logger.error("Can not read resource {}", filePath);
            return Optional.empty();
        }

        try (InputStreamReader isReader = new InputStreamReader(inputConfigs, StandardCharsets.UTF_8);
             BufferedReader bufReader = new BufferedReader(isReader);
        ) {

            // Lines are joined with "\n", so a trailing newline is dropped and CRLF endings become
            // LF.
            String data = bufReader.lines().collect(Collectors.joining("\n"));
            logger.info("Resource {} read successfully", filePath);
            return Optional.of(data);
        } catch (IOException e) {
            logger.error("Can not read Resource {}", filePath);
        }
        return Optional.empty();
    }

    public FolderInfo getFolderInfo() {
        var dir = new File(FILES_FOLDER);
        return new FolderInfo(dir);
    }

    /**
     * Turns Duration text into short form, for example PT1H2M3S becomes 1h 2m 3s.
     */
    public static String humanReadableFormat(Duration duration) {
        return duration.toString()
                .substring(2)
                .replaceAll("(\\d[HMS])(?!$)", "$1 ")
                .toLowerCase(Locale.ROOT);
    }

}
