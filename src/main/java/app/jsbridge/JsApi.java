/*
 * Bridge actions the page can request, one method per action name, each taking the raw JSON
 * argument string. JsAbility implements them and JsDispatcher routes to them.
 */
package app.jsbridge;

interface JsApi {

    void getInitParam(final String jsonParams);

    void pageFinish(final String jsonParams);

    void playAudio(final String jsonParams);

    void startRecord(final String jsonParams);

    void stopPlay(final String jsonParams);

    void stopRecord(final String jsonParams);

    void trainError(final String jsonParams);

    void trainFinish(final String jsonParams);

    void uploadFile(final String jsonParams);
}
