/*
 * Reads a single material by id as a Filament and hands it to a MaterialListener, or returns
 * sample data when handleTestMode takes over. The listener stored in errorHandler also receives
 * completion and error callbacks, and onSuccess parses a single Filament or a list depending on
 * its type.
 */
package com.solsalor.android.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.solsalor.android.helpers.sample.SampleFactory;
import com.solsalor.android.model.Filament;
import com.solsalor.android.network.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import okhttp3.Request;

public class MaterialRequest extends ApiClient implements ApiClient.ApiCallback {

    public interface MaterialListListener extends ErrorHandler {
        void onMaterialList(ArrayList<Filament> materials);
    }

    public interface MaterialListener extends ErrorHandler {
        void onMaterial(Filament material);
    }

    public MaterialRequest(Context context) {
        super(context);
    }

    public void fetchMaterial(@NonNull String materialId, boolean makes, MaterialListener materialListener) {
        errorHandler = materialListener;

        final HashMap<String, Object> params = new HashMap<>();
        params.put("material_id", materialId);
        // The boolean is sent as an integer flag, e.g. makes=true becomes makes=1 in the query and
        // false becomes makes=0.
        params.put("makes", makes ? 1 : 0);

        if (handleTestMode(SampleFactory.createMaterial(), this)) return;

        final String path = "/material";
        final Request url = buildGetRequest(path, params);

        execute(url, this);
    }

    @Override
    public void onComplete() {
        errorHandler.dismissError();
    }

    @Override
    public void onError(int errorType) {
        errorHandler.handleError(errorType, errorMapper.getErrorType(errorType));
    }

    @Override
    public void onSuccess(String response) {
        // A MaterialListener gets one parsed Filament; a MaterialListListener gets a list parsed
        // from a Filament array.
        if (errorHandler instanceof MaterialListener) {
            ((MaterialListener) errorHandler).onMaterial(fromJson(response, Filament.class));
        } else if (errorHandler instanceof MaterialListListener) {
            final ArrayList<Filament> experiences = fromJsonList(response, Filament[].class);
            ((MaterialListListener) errorHandler).onMaterialList(experiences);
        }
    }
}
