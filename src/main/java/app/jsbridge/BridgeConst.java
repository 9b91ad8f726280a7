/*
 * Names shared by both sides of the WebView bridge: the page callbacks the native side invokes,
 * the actions the page asks for, and the JSON keys used in both directions.
 */
package app.jsbridge;

class BridgeConst {

    public interface JS_BRIDGE {

        /**
         * Global JavaScript function names the page must define. JsNotifier.callJs runs each one
         * with a single quoted JSON string argument.
         */
        interface CALLBACK {

            String NOTIFY_INIT_PARAM = "notifyInitParam";

            String NOTIFY_PLAY_BEGIN = "notifyPlayBegin";

            String NOTIFY_PLAY_END = "notifyPlayEnd";

            String NOTIFY_PLAY_ERROR = "notifyPlayError";

            String NOTIFY_PLAY_INTERRUPTED = "notifyPlayInterrupted";

            String NOTIFY_RECORD_BEGIN = "notifyRecordBegin";

            String NOTIFY_RECORD_END = "notifyRecordEnd";

            String NOTIFY_RECORD_ERROR = "notifyRecordError";

            String NOTIFY_UPLOAD_ERROR = "notifyUploadError";

            String NOTIFY_UPLOAD_SUCCESS = "notifyUploadSuccess";
        }

        /**
         * Action names that JsDispatcher matches exactly; each one equals the JsApi method it is
         * routed to.
         */
        interface FUNCTION {

            String GET_INIT_PARAM = "getInitParam";

            String PAGE_FINISH = "pageFinish";

            String START_RECORD = "startRecord";

            String STOP_RECORD = "stopRecord";

            String PLAY_AUDIO = "playAudio";

            String STOP_PLAY = "stopPlay";

            String UPLOAD_FILE = "uploadFile";

            String TRAIN_FINISH = "trainFinish";

            String TRAIN_ERROR = "trainError";
        }

        /**
         * JSON payload keys. The id carries the page's request id, and filePath, fileUrl and token
         * travel as hex-encoded text.
         */
        interface PARAM {

            String APP_ID = "appId";

            String APP_KEY = "appKey";

            String COMPRESS_CODE = "compressCode";

            String ERROR_CODE = "errorCode";

            String ERROR_DESC = "errorDesc";

            String FILE_PATH = "filePath";

            String FILE_URL = "fileUrl";

            String ID = "id";

            String PKG_NAME = "pkgName";

            String PKG_SIGN = "pkgSign";

            String TOKEN = "token";

            String TRAIN_MODE = "trainMode";

            String USER_ID = "userId";
        }
    }
}
