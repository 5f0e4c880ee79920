/*
 * Sends one local file with PUT to a fixed upload address named after the file, through the shared
 * HttpManager, and returns the reply bytes unparsed to the caller's callback.
 */
package com.ws.utils.logupload;

import com.ws.utils.http.HttpCallback;
import com.ws.utils.http.HttpManager;
import com.ws.utils.http.HttpMethod;
import com.ws.utils.http.HttpRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class LogUploader {

    public void upload(File file, HttpCallback callback) throws FileNotFoundException {
        // A null file returns quietly, and the callback is never called.
        if(file == null) return;
        // A missing file throws on the caller's thread, before any request exists.
        if(!file.exists()){
            throw new FileNotFoundException("File of " + file.getAbsolutePath() + " not exists!");
        }
        // An empty header map means no defaultHeaders are sent, and the file is the whole body.
        HttpRequest request = new HttpRequest(
                HttpMethod.PUT,
                System.getProperty("standin.upload.url", "https://upload-bucket.example/") + file.getName(),
                new HashMap<>(),
                file);
        // The reply is delivered in rawBody instead of being parsed as JSON.
        request.parseJson = false;
        HttpManager.getInstance().send(request, callback);
    }

    public void upload(String file, HttpCallback callback) throws FileNotFoundException {
        // A null path returns quietly without calling the callback.
        if(file == null) return;
        upload(new File(file), callback);
    }
}
