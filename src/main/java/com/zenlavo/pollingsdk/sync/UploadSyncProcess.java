package com.zenlavo.pollingsdk.sync;

import android.content.Context;

import com.zenlavo.pollingsdk.exception.FailedToSave;
import com.zenlavo.pollingsdk.model.Answer;
import com.zenlavo.pollingsdk.model.AnswerChoice;
import com.zenlavo.pollingsdk.model.AnswerSet;
import com.zenlavo.pollingsdk.model.ImageRef;
import com.zenlavo.pollingsdk.network.Network;
import com.zenlavo.pollingsdk.network.NetworkResponse;
import com.zenlavo.pollingsdk.rmodel.NAnswer;
import com.zenlavo.pollingsdk.rmodel.NAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RAnswer;
import com.zenlavo.pollingsdk.rmodel.RAnswerChoice;
import com.zenlavo.pollingsdk.rmodel.RAnswerSet;
import com.zenlavo.pollingsdk.rmodel.RSurvey;
import com.zenlavo.pollingsdk.sync.model.ResponseInstanceKey;
import com.zenlavo.pollingsdk.utils.Logger;

import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * This class handles the upload of stored answers to the server
 */
public class UploadSyncProcess extends SyncProcess {

    private static final String TAG = "CVT_Polling" + String.valueOf(UploadSyncProcess.class);

    /**
     * Day/month/year and 24-hour "HH:mm" (for example "14:05"), both zero-padded; these are the
     * formats the server receives.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy");
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

    private static UploadSyncProcess instance = null;

    private Map<ResponseInstanceKey, RSurvey<NAnswerSet, NAnswer>> networkStateSurvey =
            new HashMap<ResponseInstanceKey, RSurvey<NAnswerSet, NAnswer>>();

    private UploadSyncProcess(Context context) throws MalformedURLException {
        super(context);
    }

    public static synchronized UploadSyncProcess getInstance(Context context) throws MalformedURLException {
        if (Logger.V) Logger.v(TAG, "LifeCyle UploadSyncProcess Instance: " + System.identityHashCode(instance));
        // A dirty instance is rebuilt. This discards the in-memory network state cache, which is
        // then reloaded from storage per key.
        if (instance == null || instance.isDirtyStorage()) {
            if (Logger.V) Logger.v(TAG, "DirtyStorage");
            instance = new UploadSyncProcess(context);
        }
        // The context is refreshed on every call, even when the cached instance is returned.
        instance.storageManager.setContext(context);
        return instance;
    }


    /**
     * This only flags the instance; the replacement happens on the next getInstance call.
     */
    public static void dirtyInstance() {
        if (instance != null) {
            instance.setDirtyStorage(true);
        }
    }

    /**
     * Write out the initial file for holding the network state if needed
     *
     * @param responseInstanceKey - the id for the response instance to be uploaded
     */
    private synchronized void addNetworkStorageIfNeeded(ResponseInstanceKey responseInstanceKey) {
        //get the network survey object that holds all the network state for this response instance
        RSurvey<NAnswerSet, NAnswer> nSurvey = networkStateSurvey.get(responseInstanceKey);
        // Storage is read only the first time a key is seen. After that the cached object is used,
        // and a missing or unparsable file starts an empty state.
        if (nSurvey == null) {
            String nSurveyJson = storageManager.getNSurvey(responseInstanceKey);
            RSurvey<NAnswerSet, NAnswer> nSurveyForMap = null;
            if (nSurveyJson != null) {
                nSurveyForMap = JSONHelper.parseRSurvey(nSurveyJson);
            }
            if (nSurveyForMap == null) {
                nSurveyForMap = new RSurvey<NAnswerSet, NAnswer>(responseInstanceKey.getSurveyId());
            }
            networkStateSurvey.put(responseInstanceKey, nSurveyForMap);
        }
    }

    /**
     * Determines which answers of the stored surveys need to be synced to the server
     *
     * @return the list of syncable surveys
     */
    public Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> getDataNeedingSync() {
        Collection<ResponseInstanceKey> keys = storageManager.getResponseKeys();
        Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> sparseSurveys = new HashMap<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>>();
        for (ResponseInstanceKey key : keys) {
            //For each launch context get the newest answer set
            if (Logger.V)
                Logger.v(TAG, "getDataNeedingSync: Testing For Sync: survey id - " + key.getSurveyId());
            boolean add = false;
            RSurvey<NAnswerSet, NAnswer> nSurvey = networkStateSurvey.get(key);
            // Ensures a network state exists for the key before needUpload and the answer loop use
            // it.
            if (nSurvey == null) {
                addNetworkStorageIfNeeded(key);
                nSurvey = networkStateSurvey.get(key);
            }

            // Timestamps are checked first, so the response file is only read when an upload may
            // be needed.
            if (!needUpload(key, nSurvey)) {
                if (Logger.V) Logger.v(TAG, "getDataNeedingSync: NSurvey does not need upload: " + nSurvey.getId());
                continue;
            }

            RSurvey<RAnswerSet, RAnswer> rSurvey = null;
            String rSurveyJson = storageManager.getRSurvey(key);
            if (rSurveyJson != null) {
                rSurvey = JSONHelper.parseRSurvey(rSurveyJson);
            }
            if (rSurvey != null) {
                // The sparse copy carries the answer set and only those answers the server has not
                // acknowledged at their current version.
                RSurvey<RAnswerSet, RAnswer> sparseSurveyForSync = new RSurvey<RAnswerSet, RAnswer>(nSurvey.getId());
                sparseSurveyForSync.setAnswerSet(rSurvey.getAnswerSet());
                for (RAnswer rAnswer : rSurvey.getAnswers().values()) {
                    NAnswer nAnswer = nSurvey.getAnswer(rAnswer.getId());
                    //If the answer is missing from the network answers put it in
                    if (rAnswer.getVersion() != null) {
                        if (nAnswer == null) {
                            // An answer not seen before is added to the cached network state as
                            // ANSWERED. This change is in memory only until syncAnswers stores it.
                            nAnswer = new NAnswer(rAnswer.getId());
                            nAnswer.setState(NAnswer.NETWORK_STATE.ANSWERED);
                            nSurvey.putAnswer(nAnswer);
                        }
                        boolean serverAcknowledged = hasServerAcknowledged(nAnswer, rAnswer);
                        if (Logger.V)
                            Logger.v(TAG, String.format("getDataNeedingSync: serverAcknowledged = %s for answer = %s ", serverAcknowledged, rAnswer));
                        if (!serverAcknowledged) {
                            sparseSurveyForSync.putAnswer(rAnswer);
                            if (Logger.V)
                                Logger.v(TAG, "getDataNeedingSync: putting answer in for: " + rAnswer);
                            add = true;
                        } else {
                            if (Logger.V)
                                Logger.v(TAG, "getDataNeedingSync: not syncing answer in for: " + rAnswer);
                        }
                    }
                }
                // Keys with nothing left to send are left out, so their answer set is not uploaded
                // either.
                if (add) {
                    sparseSurveys.put(key, sparseSurveyForSync);
                }
            }
        }
        return sparseSurveys;
    }

    /**
     * Helper that determines if answer states need to be saved to the server
     *
     * @param nSurvey Current state of the response and answers on the server
     * @return true if the answers resources have changed since last network call
     */
    private boolean needUpload(ResponseInstanceKey key, RSurvey<NAnswerSet, NAnswer> nSurvey) {
        long rSurveyLastModified = storageManager.getRSurveyLastModified(key);
        long nSurveyLastModified = storageManager.getNSurveyLastModified(key);
        boolean upload = false;
        // Equal timestamps count as no new answers.
        if (rSurveyLastModified > nSurveyLastModified) {
            if (Logger.V)
                Logger.v(TAG, "needUpload: Has answers since last network file change. survey id = " + nSurvey.getId());
            upload = true;
        } else {
            if (hasFailedAnswers(nSurvey)) {
                Date now = new Date();
                long lasModifiedTime = storageManager.getNSurveyLastModified(key);
                long compareTime = now.getTime() - lasModifiedTime;
                // If last time a file was written was more than 20 seconds ago, retry
                if (compareTime > 20 * 1000) {
                    if (Logger.V)
                        Logger.v(TAG, "needUpload: Has failed answers and retry time exceeded. Going to retry: " + nSurvey.getId());
                    upload = true;
                } else {
                    if (Logger.V)
                        Logger.v(TAG, "needUpload: Has failed answers. Not retrying yet: " + nSurvey.getId());
                }
            } else {
                if (Logger.V)
                    Logger.v(TAG, "needUpload: No answers since last network file changed: " + nSurvey.getId());
            }
        }
        return upload;
    }

    /**
     * Helper that determines if the given nSurvey contains any failed answer states
     *
     * @param nSurvey Current state of the response and answers on the server
     * @return true if any of the answers are in a fatal failed state
     */
    private boolean hasFailedAnswers(RSurvey<NAnswerSet, NAnswer> nSurvey) {
        boolean retVal = false;
        for (NAnswer nAnswer : nSurvey.getAnswers().values()) {
            // Only FATAL_FAILED answers trigger a retry; ANSWERED ones are handled through version
            // checks.
            if (nAnswer.getState() == NAnswer.NETWORK_STATE.FATAL_FAILED) {
                retVal = true;
                if (Logger.V) Logger.v(TAG, "Failed answer present: " + nSurvey.getId());
                break;
            }
        }
        if (!retVal) {
            if (Logger.V) Logger.v(TAG, "NSurvey is has no failures: " + nSurvey.getId());
        }
        return retVal;
    }

    /**
     * Actually sync the surveys to the remote server, both answer sets and answers.
     *
     * @param sparseRSurveys
     */
    void sync(Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> sparseRSurveys) {
        // Answer sets are sent before the answers for the same keys.
        syncAnswerSet(sparseRSurveys);
        syncAnswers(sparseRSurveys);
    }

    /**
     * Sync the answer set for each respondant represented in the parameter
     *
     * @param sparseRSurveys Data needing sync
     */
    void syncAnswerSet(Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> sparseRSurveys) {
        for (ResponseInstanceKey key : sparseRSurveys.keySet()) {
            RSurvey<RAnswerSet, RAnswer> rSurvey = sparseRSurveys.get(key);
            RAnswerSet rAnswerSet = rSurvey.getAnswerSet();
            if (rAnswerSet == null) {
                // With no stored answer set, one is built from the key's context instead.
                rAnswerSet = new RAnswerSet(key.getContext());
            }

            AnswerSet answerSet = new AnswerSet();
            answerSet.setContext(rAnswerSet.getId());
            //convert the answer set.
            answerSet.setMetaData(rAnswerSet.getMetadata());
            // The answer set response is not checked; answers are uploaded regardless.
            Network.submitAnswerSet(answerSet, key);

        }
    }

    /**
     * Actually syncs the answer state to the server.
     *
     * @param sparseRSurveys
     */
    void syncAnswers(Map<ResponseInstanceKey, RSurvey<RAnswerSet, RAnswer>> sparseRSurveys) {
        // for each network result (response instance key) that has to be uploaded
        for (ResponseInstanceKey key : sparseRSurveys.keySet()) {
            RSurvey<RAnswerSet, RAnswer> rSurveySparse = sparseRSurveys.get(key);
            // for each answer that has to be uploaded
            for (RAnswer answer : rSurveySparse.getAnswers().values()) {
                // convert answer from Response Model to Network Model
                Answer serverAnswer = getConvertToServerAnswers(answer);
                // One request is made per answer.
                NetworkResponse response = Network.submitAnswers(answer.getId(), serverAnswer, key);
                // update the response in network storage
                RSurvey<NAnswerSet, NAnswer> nSurveyState = networkStateSurvey.get(key);
                updateNetworkSurveyState(nSurveyState, answer, response);
            }

            // persist the network status to storage
            try {
                // The network state is stored once per key after all its answers. If saving fails,
                // the updated state lives only in memory.
                storageManager.storeNSurvey(key, JSONHelper.serializeRSurvey(networkStateSurvey.get(key)));
            } catch (FailedToSave ftse) {
                if (Logger.E)
                    Logger.e(TAG, "failed to save network state." + ftse.getMessage(), ftse);
            }
        }
    }

    /**
     * Update the answer's network state to match what was returned by the server. If no state exist in the network response
     * then add the state to it. Any response outside the 2xx range marks the answer as failed.
     * @param nSurveyState The network state for the surveys
     * @param answer The actual answer
     * @param response Response from the server
     */
    private void updateNetworkSurveyState(RSurvey<NAnswerSet, NAnswer> nSurveyState, RAnswer answer, NetworkResponse response) {
        NAnswer nAnswer = nSurveyState.getAnswer(answer.getId());
        if (nAnswer == null) {
            nAnswer = new NAnswer(answer.getId());
            nSurveyState.putAnswer(nAnswer);
        }
        // Any code that does not reach the acknowledged branch leaves the answer FATAL_FAILED,
        // which needUpload retries after its wait.
        int responseCode = response.getResponseCode();
        //State codes 300-400 are considered bad - between 400 and 499 are client errors
        if (responseCode >= 300 && responseCode <= 499) {
            nAnswer.setState(NAnswer.NETWORK_STATE.FATAL_FAILED);
        } else if (responseCode >= 200 && responseCode <= 299) {
            nAnswer.setState(NAnswer.NETWORK_STATE.ACKNOWLEDGED);
            // The version is recorded only on acknowledgement. hasServerAcknowledged compares
            // against it.
            nAnswer.setVersion(answer.getVersion());
        } else {
            //Server failure, mark the answer as failed
            nAnswer.setState(NAnswer.NETWORK_STATE.FATAL_FAILED);
        }
    }

    /**
     * Does the actually conversion between Answer Response Model and Answer Network Model
     * @param rAnswer Resonse Model for answer of a specific question
     * @return Answer in the Network Model
     */
    private static Answer getConvertToServerAnswers(RAnswer rAnswer) {
        Answer answer = new Answer();
        ArrayList<AnswerChoice> answerChoices = new ArrayList<AnswerChoice>();
        answer.setAnswerChoices(answerChoices);
        // for ever choice in response model (both used and not used)
        for (UUID choiceId : rAnswer.getChoices().keySet()) {
            RAnswerChoice rAnswerChoice = rAnswer.getAnswerForChoice(choiceId);
            // Only SELECTED choices are sent; unselected ones are omitted entirely.
            if (rAnswerChoice.getState().equals(RAnswerChoice.ANSWER_STATE.SELECTED)) {
                AnswerChoice networkChoice = new AnswerChoice();
                String value;
                // rendering the value according to the received type
                if (rAnswerChoice.getValue() != null) {
                    switch (rAnswerChoice.getChoiceType()) {
                        case DATE:
                            value = DATE_FORMAT.format(rAnswerChoice.getValue());
                            break;
                        case TIME:
                            value = TIME_FORMAT.format(rAnswerChoice.getValue());
                            break;
                        case IMAGE_UPLOAD:
                            // IMAGE_UPLOAD values must be ImageRef instances, or the cast throws.
                            value = ((ImageRef) rAnswerChoice.getValue()).getUrl();
                            break;
                        default:
                            value = rAnswerChoice.getValue().toString();
                            break;
                    }
                    networkChoice.setValue(value);
                }
                // adding original choice id
                networkChoice.setChoiceId(choiceId);
                answerChoices.add(networkChoice);
            }
        }
        return answer;
    }

    /**
     * Checks whether the server has acknowledged the current version of the answer.
     * If so it doesnt need to be synched.
     *
     * @param nAnswer
     * @param rAnswer
     * @return
     */
    private boolean hasServerAcknowledged(NAnswer nAnswer, RAnswer rAnswer) {
        // A newer local version causes a resend even after an earlier acknowledgement. The answer
        // version must be non-null, which the caller checks.
        return nAnswer.getState() == NAnswer.NETWORK_STATE.ACKNOWLEDGED &&
                rAnswer.getVersion().equals(nAnswer.getVersion());
    }
}
