/*
 * Gives the QualityCareAssured tests a shared starting state and small helpers. signIn resets the
 * backend, saves a session, fetches the user's houses through InstallationController and stores
 * them with InstallationManager. It blocks until the store has succeeded. punch sends one punch in
 * or out for a fixed house through PIPOController and waits for a 200 answer. texts collects the
 * text of the visible TextViews in a view tree, depth first.
 */
package com.lorbevan.alcarerapp.app.QualityCareAssured;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.app.Installation.Controller.InstallationController;
import com.lorbevan.alcarerapp.app.Installation.Model.InstallationManager;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.InstallationInfo;
import com.lorbevan.alcarerapp.app.QualityCareAssured.Controller.PIPOController;
import com.lorbevan.alcarerapp.app.QualityCareAssured.ViewModel.PIPOResponse;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.ICallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Set-up shared by the QCA tests: a fresh backend, a session, and the user's houses stored as the app stores them. */
public final class QcaTestSupport {

    /**
     * The class only holds static helpers; the private constructor stops anyone creating an
     * instance.
     */
    private QcaTestSupport() {
    }

    /** Signs in as one of the backend's users and stores their houses from /api/installationinfo. */
    public static void signIn(String email, String token, String role, int userId, String first, String last) {
        BackendTestRunner.backend("reset");
        new TokenHelper().saveSessionToken(email, token, role, userId, first, last);
        // A one-element array gives the anonymous callbacks a flag they can set, since they may
        // only capture effectively final locals.
        boolean[] stored = {false};
        new InstallationController(RuntimeEnvironment.getApplication()).getInstallation("app", token, new IActionCallback() {
            @Override
            public void onSuccess(Object info) {
                // The houses are stored inside the fetch's success callback, so nothing is saved
                // before the response arrives. A failure in either step throws and fails the
                // calling test.
                new InstallationManager().SaveInstallationList(((InstallationInfo) info).getHouses(), new IActionCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        stored[0] = true;
                    }

                    @Override
                    public void onFailure(String message) {
                        throw new AssertionError(message);
                    }
                });
            }

            @Override
            public void onFailure(String message) {
                throw new AssertionError(message);
            }
        });
        // Without this wait, a test could go on before its houses are stored and find none.
        BackendTestRunner.await(() -> stored[0]);
    }

    public static void signInAlice() {
        signIn("alice.carer@example.com", "tok-alice-0001", "carer", 1, "Alice", "Carer");
    }

    /** A punch in or out of the signed-in carer at the Brown residence, as the house's tablet makes it. */
    public static void punch(boolean in) {
        boolean[] done = {false};
        // The installation id and client id are fixed, so every punch goes to house 101. The null
        // means no extra parameter is passed back to the callback.
        new PIPOController(RuntimeEnvironment.getApplication()).PIPO(in, 101, "100101", new ICallback() {
            @Override
            public void onSuccess(Object response, Object param) {
                assertEquals(200, ((PIPOResponse) response).serviceResponse.ReturnCode);
                done[0] = true;
            }

            @Override
            public void onFailure(String message, Object param) {
                throw new AssertionError(message);
            }
        }, null);
        BackendTestRunner.await(() -> done[0]);
    }

    /** The texts of the visible TextViews under a view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE returns an empty list at once, so none of its descendants are
        // read, even visible ones.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            // Any TextView subclass, a Button for example, counts as one text and is not searched
            // further.
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
