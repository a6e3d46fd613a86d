/*
 * Calls a configured webhook URL once per run with an HTTP GET through a shared OkHttpClient and
 * logs whether it succeeded. Lombok generates a constructor taking the URL and the client.
 */
package de.jaldavo.ioespa.services.ioprint;

import de.jaldavo.ioespa.helper.LoggerHelper;

import java.io.IOException;

import lombok.AllArgsConstructor;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;

@AllArgsConstructor
public class WebHookTask implements Runnable {
    private final Logger logger = LoggerHelper.getLogger(getClass());
    private String webHook;
    private final OkHttpClient client;

    @Override
    public void run() {
        // Trimming rejects fewer URLs in the builder, and reassigning the field makes the later
        // log lines show the trimmed value.
        webHook = webHook.trim();
        logger.info("Calling WebHook {}...", webHook);

        Request request = new Request.Builder()
                .url(webHook)
                .build();

        Call call = client.newCall(request);

        // The response is closed by try-with-resources. Non-2xx codes and IO failures are only
        // logged, never rethrown to the executing thread.
        try(Response response = call.execute()) {
            if(response.isSuccessful()) {
                logger.info("Call to {} successfull!", webHook);
            } else {
                logger.warn("WebHook {} failed: {}", webHook, response.code());
            }
        } catch (IOException e) {
            logger.warn(e.getLocalizedMessage(), e);
        }
        
    }
}
