/*
 * Callbacks the authentication fragments use to report progress and navigation requests to their
 * host activity.
 */
package calrolin.ir.qamus.app.authenticate;

import calrolin.ir.qamus.service.WebApi;

interface AuthenticateListener {

    void onRegistered(int userId, String mobile);

    void onLoggedIn(WebApi.User user);

    void onActivationRequired(int userId, String mobile);

    void onRegisterRequested();

    void onLoginRequested();

}
