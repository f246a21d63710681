package com.lorbevan.alcarerapp.app.QualityCareAssured;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorbevan.alcarerapp.BackendTestRunner;
import com.lorbevan.alcarerapp.app.Installation.Controller.InstallationController;
import com.lorbevan.alcarerapp.app.Installation.Model.InstallationManager;
import com.lorbevan.alcarerapp.app.Installation.ViewModel.InstallationInfo;
import com.lorbevan.alcarerapp.sdk.common.Helpers.IActionCallback;
import com.lorbevan.alcarerapp.sdk.common.Helpers.TokenHelper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Set-up shared by the QCA tests: a fresh backend, a session, and the user's houses stored as the app stores them. */
public final class QcaTestSupport {

    private QcaTestSupport() {
    }

    /** Signs in as one of the backend's users and stores their houses from /api/installationinfo. */
    public static void signIn(String email, String token, String role, int userId, String first, String last) {
        BackendTestRunner.backend("reset");
        new TokenHelper().saveSessionToken(email, token, role, userId, first, last);
        boolean[] stored = {false};
        new InstallationController(RuntimeEnvironment.getApplication()).getInstallation("app", token, new IActionCallback() {
            @Override
            public void onSuccess(Object info) {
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
        BackendTestRunner.await(() -> stored[0]);
    }

    public static void signInAlice() {
        signIn("alice.carer@example.com", "tok-alice-0001", "carer", 1, "Alice", "Carer");
    }

    /** The texts of the visible TextViews under a view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
