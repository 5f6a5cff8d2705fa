/*
 * Records microphone audio for React Native, where it is registered as "OralFrailInspector", and
 * turns it into a score passed to a JavaScript callback. recognizeAudioConds resets the session
 * fields and starts a 44.1 kHz mono float recorder whose listener handles each 1024-frame block:
 * it computes the block's root of summed squares and then follows one of two modes. In self-check
 * mode it keeps the samples, stops after about five seconds, normalizes the levels and counts
 * rises above the threshold. In training mode it counts rises live, emits progress events, ends at
 * 60 and scores the elapsed seconds. Self-check audio is then uploaded to Firebase Storage after
 * anonymous sign-in.
 */
package com.valtelin.en.patakara;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OralFrailInspector extends ReactContextBaseJavaModule {
    private FirebaseAuth mAuth;

    private static final int SAMPLING_RATE = 44100;
    private static final int RECOGNIZE_BLOCK_LENGTH = 1024;
    /**
     * Filled by initAudioRecord; startAudioRecord doubles it for the recorder's buffer, so init
     * must run first.
     */
    private int minAudioBufferSize = 0;

    private static final int SELFCHECK_ID = 0;
    private static final int ONE_FRAME_DATA_COUNT = 512;
    /**
     * Self-check length in frames; at 44100 Hz, 220672 frames is about 5.0 seconds. It also sizes
     * the stored sample array and the upload buffer.
     */
    private static final int NUM_OF_FRAME = 220672;
    /**
     * normalize runs only if some block level in the self-check session exceeds this.
     */
    private static final double ENVIRONMENTAL_NOISE = 1.0;
    /**
     * Target level that normalize scales the chosen reference level to.
     */
    private static final double PEAK_LEVEL = 15.0;
    private static final int PERIOD = 5;
    private String voiceKindStr;  //ta or ka
    private int voiceKindId;
    private int endDeterminationId;  //0:自動, 1:回数
    private static final int COUNT_LIMIT = 60;
    private static final int TRAINING_ID = 1;
    /**
     * Compared against each block's level, after normalization in self-check mode and raw in
     * training mode.
     */
    private float threshold;
    private float amplificationValue;

    private AudioRecord m_audioRecord = null;
    /**
     * Static, so every instance emits events through the most recently constructed context.
     */
    static private ReactApplicationContext reactContext;
    private boolean isFinished;
    private boolean isStarted;
    private int filled;
    private int periodCount;
    private int trainingCriteriaCount;

    private float[] floatArrayForStorage;

    /**
     * Untyped list holding boxed Double levels, one per block; reads cast them back with (double).
     */
    private List rmsList;
    /**
     * prev and curr track whether the previous and current levels were above threshold, so only
     * rising edges are counted; they are reused by the final self-check count.
     */
    boolean prev;
    boolean curr;
    float score;

    /**
     * Set right after startRecording; training mode subtracts it from the end time to get the
     * score.
     */
    private long startTime;
    private long endTime;

    OralFrailInspector(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "OralFrailInspector";//JavaScript側で使う時の名前
    }


    @ReactMethod
    public void recognizeAudioConds(String kind, String endDetermination, float threshold, float amplificationValue, final Callback onResolve) {
        this.voiceKindStr = kind;
        this.threshold = threshold;
        this.amplificationValue = amplificationValue;

        // A session still recording is stopped first, so its recorder is released.
        stop();
        isStarted = true;
        isFinished = false;
        prev = false;
        curr = false;
        // Fresh arrays each session, so an upload still pending from an earlier session keeps its
        // own array.
        floatArrayForStorage = new float[NUM_OF_FRAME];

        filled = 0;
        periodCount = 0;
        trainingCriteriaCount = 0;
        rmsList = new ArrayList();

        initAudioRecord();

        switch(this.voiceKindStr) {
            case "ta":
                this.voiceKindId = 1;
                break;
            case "ka":
                this.voiceKindId = 2;
                break;
            default:
                this.voiceKindId = 0;
        }

        // Any value other than "count" selects self-check mode.
        if(endDetermination.equals("count")) {
            this.endDeterminationId = TRAINING_ID;
        } else {
            this.endDeterminationId = SELFCHECK_ID;
        }

        startAudioRecord(onResolve);
    }


    private void initAudioRecord(){
        // AudioRecord作成に必要なバッファサイズを求める（モノラル、float固定）
        minAudioBufferSize = AudioRecord.getMinBufferSize(SAMPLING_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT);
    }

    private void startAudioRecord(final Callback onResolve) {
        // Notifications fire every 1024 frames, about 23 ms at 44100 Hz.
        m_audioRecord = new AudioRecord(
                MediaRecorder.AudioSource.MIC,//android.permission.RECORD_AUDIO（安全な部分）が必要
                SAMPLING_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_FLOAT,
                minAudioBufferSize * 2
        );

        //updateフレームの設定
        m_audioRecord.setPositionNotificationPeriod(RECOGNIZE_BLOCK_LENGTH);//全てのデータがrecorderに書き出されたらリスナーをよばれる
        // Reused for every block, so each read overwrites the previous block.
        final float audioDataArray[] = new float[RECOGNIZE_BLOCK_LENGTH];//ここに音声データが貯蓄される（常に上書きされる）

        //recorderのリスナーの設定
        m_audioRecord.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
            public void onPeriodicNotification(AudioRecord recorder) {
                // After stop() releases the recorder, any pending notifications return here
                // without reading, also when a new session has replaced it.
                if(!isStarted || recorder != m_audioRecord) return;

                //AudioRecordBufferにオーディオデータをfloatで読み込み
                recorder.read(audioDataArray, 0, RECOGNIZE_BLOCK_LENGTH, AudioRecord.READ_NON_BLOCKING);

                // Counts notifications times block size, not the number of frames read actually
                // returned.
                filled += RECOGNIZE_BLOCK_LENGTH;

                double rms = 0.0;
                for (int i=0; i<audioDataArray.length; i++) {
                    rms += (double) audioDataArray[i] * audioDataArray[i];
                }
                // For example 1024 samples of 0.1 give a sum of 10.24 and a level of 3.2.
                rms = Math.sqrt((float)rms);                     //RMS値

                rmsList.add(rms);

                //自動判定の場合は規定フレーム数まで録音したら終了
                if(endDeterminationId == SELFCHECK_ID) {
                    // アップロード用にデータを保持
                    if(floatArrayForStorage.length > periodCount*RECOGNIZE_BLOCK_LENGTH + RECOGNIZE_BLOCK_LENGTH) {
                        // A block is stored at offset periodCount*1024 only if it fits under the
                        // strict test: block 214 ends at 220160 and is copied, block 215 would end
                        // at 221184 and is not, so the tail of the array stays zero.
                        System.arraycopy(audioDataArray, 0, floatArrayForStorage, periodCount*RECOGNIZE_BLOCK_LENGTH, RECOGNIZE_BLOCK_LENGTH);
                    }
                    // 215 blocks give 220160 frames, still short; the 216th notification reaches
                    // 221184 and ends the session.
                    isFinished = filled >= NUM_OF_FRAME;

                } else {//トレーニングの音声回数のカウント処理
                    // Rising-edge detection: levels 0.5, 2, 3, 0.4, 2 with threshold 1 count
                    // twice, on the second and fifth blocks.
                    curr = rms > threshold;
                    if(!prev && curr) {
                        trainingCriteriaCount++;
                        sendEvent("recognizeAudio_progress", trainingCriteriaCount);
                    }
                    prev = curr;

                    // The count never reaches 61 here, because the session ends and stops at 60.
                    if (COUNT_LIMIT <= trainingCriteriaCount) {
                        isFinished = true;
                    }
                }

                periodCount++;

                if(isFinished) {

                    if (endDeterminationId == SELFCHECK_ID) {
                        for (int i = 0; i < rmsList.size(); i++) {
                            // Scans until the first level above noise; normalize then scales the
                            // whole list in place.
                            if((double)rmsList.get(i) > ENVIRONMENTAL_NOISE){
                                //環境雑音を超える値があればノーマライズする
                                normalize(rmsList);
                                break;
                            }
                        }


                        curr = false;
                        prev = false;
                        int count = 0;
                        for (int i = 0; i < rmsList.size(); i++) {
                            curr = (double)rmsList.get(i) > threshold;
                            if(!prev && curr) {
                                count++;
                            }
                            prev = curr;
                        }
                        // Stored as float, so three rises become the string "3.0".
                        score = count;

                    } else {
                        //経過秒数をスコアにする
                        endTime = System.currentTimeMillis();
                        long timeDiff = endTime - startTime;
                        // Integer division drops the fraction: 12345 ms gives 12, sent as "12.0".
                        score = (int)(timeDiff / 1000);
                    }

                    String scoreStr = String.valueOf(score);
                    WritableMap params = new WritableNativeMap();
                    params.putString("score", scoreStr);

                    // Stopping before the callback clears isStarted, so notifications still queued
                    // return early instead of finishing twice.
                    stop();

                    if (endDeterminationId == SELFCHECK_ID) {
                        saveVoiceData();
                    }

                    onResolve.invoke(params);
                }
            }

            public void onMarkerReached(AudioRecord recorder) {
            }
        });


        // 録音開始
        m_audioRecord.startRecording();
        startTime = System.currentTimeMillis();


        //最初のフレームを読み込んでおく
        float useless[] = new float[ONE_FRAME_DATA_COUNT];
        // Reads and drops up to 512 frames at once; non-blocking, so it returns immediately even
        // if fewer frames are ready.
        m_audioRecord.read(useless, 0, ONE_FRAME_DATA_COUNT, AudioRecord.READ_NON_BLOCKING);
    }

    //JS側へ進捗イベントを送る
    private void sendEvent(String eventName, float counter) {
        // The counter arrives as a float, so the first rise is sent as "1.0" under the key
        // "record".
        WritableMap params = Arguments.createMap();
        params.putString("record", String.valueOf(counter));
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    //ピークがPEAK_LEVELになるようにRMS値を増幅させる．
    private void normalize(List rmsList){
        // Sorts a copy in descending order so the original list keeps its block order.
        List temp = new ArrayList(rmsList);
        Collections.sort(temp,Collections.reverseOrder());
        double axis = 1.0;
        // Picks the first level whose next-lower level is within 0.5: for 20, 8, 7.8 the gap 12 is
        // skipped and 8 is chosen, so axis is 15/8 = 1.875. If no such pair exists, axis stays 1.0
        // and levels are unchanged.
        for (int i=0;i<temp.size()-1;i++){
            if ((double) temp.get(i)-(double) temp.get(i+1) < 0.5){
                axis = PEAK_LEVEL / (double) temp.get(i);
                break;
            }
        }
        for (int i=0;i<rmsList.size();i++){
            rmsList.set(i, (double)rmsList.get(i)*axis);
        }
    }

    @ReactMethod
    public void stop() {
        // The guard makes repeated calls harmless; after this, m_audioRecord is null until the
        // next session starts.
        if(isStarted) {
            m_audioRecord.stop();
            m_audioRecord.release();
            m_audioRecord = null;
        }
        isStarted = false;
    }

    //Firebaseで匿名ログインしてからアップロードする
    public void saveVoiceData() {
        // The sign-in completes later, after a new session may have reset these fields.
        final String kind = voiceKindStr;
        // Captured locals let the asynchronous sign-in callback upload this session's data even if
        // the fields change.
        final float[] voiceData = floatArrayForStorage;
        mAuth = FirebaseAuth.getInstance();  //匿名ログインした認証情報の格納先
        mAuth.signInAnonymously()
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // The signed-in user's id becomes the storage directory for the file.
                            String userId = mAuth.getUid();
                            saveToStorage(userId, kind, voiceData);
                        } else {
                            Log.w("AudioRecord ", "signInAnonymously:failure", task.getException());
                        }
                    }
                });

    }
    private void saveToStorage(String dir, String kind, float[] voiceData) {
        StorageReference storage = FirebaseStorage.getInstance().getReference();

        //現在時刻の取得
        Timestamp timeStamp = new Timestamp(System.currentTimeMillis());
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMddHHmmss");
        String fileDate = simpleDate.format(timeStamp);

        // Path is voice/<uid>/<kind>/<kind>-yyyyMMddHHmmss.raw, using the device's local time.
        StorageReference voiceRef = storage.child("voice/" + dir + "/" + kind + "/" + kind + "-" + fileDate + ".raw");
        //アップしたい音声データ本体
        ByteBuffer buffer = ByteBuffer.allocate(4 * NUM_OF_FRAME);

        //floatの配列から音声データを1つずつbufferに束ねていく．
        for (int i=0; i<voiceData.length; i++) {
            buffer.putFloat(voiceData[i]);
        }

        buffer.flip();
        // array() returns the whole backing array, so flip does not change what is uploaded.
        voiceRef.putBytes(buffer.array())
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        // Failure and success are only logged; nothing is reported to JavaScript,
                        // which was already called back before the upload.
                        Log.d("AudioRecord ", "Upload Storage Failure");
                    }
                })
                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        Log.d("AudioRecord ", "Upload Storage Success");
                    }
                });
    }

}
