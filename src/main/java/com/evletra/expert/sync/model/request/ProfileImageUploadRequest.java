package com.evletra.expert.sync.model.request;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.evletra.expert.sync.ApiMethod;
import com.evletra.expert.sync.model.handler.BaseHandler;
import com.evletra.expert.sync.model.response.BaseResponse;
import com.evletra.expert.utils.ApiUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * POSTs the bytes of the image file as image/jpeg. The URL is taken from UPLOAD_PROFILE_PIC when
 * the request is made, so the caller puts the profile id into that path first.
 */
public class ProfileImageUploadRequest extends BaseRequest<BaseResponse> {
    private String mImagePath;

    public ProfileImageUploadRequest(String imagePath, Response.Listener<BaseResponse> listener,
            Response.ErrorListener errorListener) {
        super(Method.POST, ApiUtils.buildUrl(ApiMethod.UPLOAD_PROFILE_PIC), new BaseHandler(), listener,
                errorListener);
        mImagePath = imagePath;
    }

    /**
     * Read on every attempt. If the file cannot be read, null is returned and no image is sent.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = new FileInputStream(mImagePath);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            LOGGER.e("Cannot read image " + mImagePath + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return out.toByteArray();
    }

    public String getBodyContentType() {
        return "image/jpeg";
    };

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return bearerHeaders();
    }
}
