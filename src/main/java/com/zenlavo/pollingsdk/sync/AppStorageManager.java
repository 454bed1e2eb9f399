package com.zenlavo.pollingsdk.sync;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.init.SurveyGroup;
import com.zenlavo.pollingsdk.model.ImageRef;
import com.zenlavo.pollingsdk.network.Network;
import com.zenlavo.pollingsdk.network.NetworkResponse;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Files of one survey server: the survey definitions (surveys/), the respondent's answers per
 * response (r/), their upload state (n/), the list of responses to upload (keys.json) and the
 * downloaded images (images/).
 */
public class AppStorageManager {
    private final Storage storage;
    private final SurveyGroup surveyGroup;
    private final String root;

    public AppStorageManager(Storage storage, SurveyGroup surveyGroup, URL server) {
        this.storage = storage;
        this.surveyGroup = surveyGroup;
        this.root = (server.getHost() + "_" + server.getPort()).replaceAll("[^A-Za-z0-9_.-]", "_") + "/";
    }

    public void setContext(Context context) {
        storage.setContext(context);
    }

    public SurveyGroup getSurveyGroup() {
        return surveyGroup;
    }

    public String getSurvey(Long surveyId) {
        return storage.read(root + "surveys/" + surveyId + ".json");
    }

    public void storeSurvey(Long surveyId, String json) throws FailedToSave {
        storage.write(root + "surveys/" + surveyId + ".json", json);
    }

    public String getRSurvey(ResponseInstanceKey key) {
        return storage.read(rName(key));
    }

    public void storeRSurvey(ResponseInstanceKey key, String json) throws FailedToSave {
        storage.write(rName(key), json);
        markRSurveyChanged(key);
    }

    /**
     * Makes the answers newer on disk than their upload state, so the upload looks at them again
     * (file times are coarse: two writes close together can get the same time).
     */
    public void markRSurveyChanged(ResponseInstanceKey key) {
        long nLastModified = getNSurveyLastModified(key);
        if (getRSurveyLastModified(key) <= nLastModified) {
            storage.file(rName(key)).setLastModified(Math.max(System.currentTimeMillis(), nLastModified + 1));
        }
    }

    public String getNSurvey(ResponseInstanceKey key) {
        return storage.read(nName(key));
    }

    public void storeNSurvey(ResponseInstanceKey key, String json) throws FailedToSave {
        storage.write(nName(key), json);
    }

    public long getRSurveyLastModified(ResponseInstanceKey key) {
        return storage.lastModified(rName(key));
    }

    public long getNSurveyLastModified(ResponseInstanceKey key) {
        return storage.lastModified(nName(key));
    }

    /**
     * Adds the response to the list the upload goes through.
     */
    public synchronized void addSyncStorageIfNeeded(ResponseInstanceKey key) throws FailedToSave {
        List<ResponseInstanceKey> keys = readKeys();
        if (!keys.contains(key)) {
            keys.add(key);
            storage.write(root + "keys.json", JSONHelper.toJson(keys));
        }
    }

    public synchronized Collection<ResponseInstanceKey> getResponseKeys() {
        return readKeys();
    }

    private List<ResponseInstanceKey> readKeys() {
        List<ResponseInstanceKey> keys = JSONHelper.read(storage.read(root + "keys.json"),
                new TypeReference<List<ResponseInstanceKey>>() { });
        return keys == null ? new ArrayList<ResponseInstanceKey>() : keys;
    }

    /**
     * The image's bytes, downloaded on first use and kept.
     *
     * @return null when there is no image or it cannot be had
     */
    public byte[] getImage(ImageRef image) {
        if (image == null || image.getUrl() == null) {
            return null;
        }
        String name = root + "images/" + Integer.toHexString(image.getUrl().hashCode());
        byte[] data = storage.readBytes(name);
        if (data == null) {
            NetworkResponse response = Network.download(image.getUrl());
            if (response.getResponseCode() != 200) {
                return null;
            }
            data = response.getBody();
            try {
                storage.writeBytes(name, data);
            } catch (FailedToSave ignored) {
                // shown this time, fetched again next time
            }
        }
        return data;
    }

    private String rName(ResponseInstanceKey key) {
        return root + "r/" + key.toFileName() + ".json";
    }

    private String nName(ResponseInstanceKey key) {
        return root + "n/" + key.toFileName() + ".json";
    }
}
