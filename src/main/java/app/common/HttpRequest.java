package app.common;

import lib.http.base.BaseParamVerifier;

/**
 * A request of the training library: {@link BaseParamVerifier} under the name the app's requests
 * extend.
 */
public abstract class HttpRequest extends BaseParamVerifier {
}
