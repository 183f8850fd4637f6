// Stand-in for xUtils 2's RequestParams (not served by any registry): headers, body fields, file
// parts and a body entity of one request. A body entity is sent as is; otherwise the fields and
// files go as multipart/form-data.
package com.lidroid.xutils.http;

import org.apache.http.HttpEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class RequestParams {
    LinkedHashMap<String, String> headers = new LinkedHashMap<>();
    // name/value pairs in the order added
    List<String[]> bodyParams = new ArrayList<>();
    LinkedHashMap<String, FilePart> fileParams = new LinkedHashMap<>();
    HttpEntity bodyEntity;
    String contentType;

    static class FilePart {
        File file;
        String fileName;
        String mimeType;
        String charset;

        FilePart(File file, String fileName, String mimeType, String charset) {
            this.file = file;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.charset = charset;
        }
    }

    public RequestParams() {
    }

    // replaces a header of the same name
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new String[]{name, value});
    }

    public void addBodyParameter(String key, File file, String fileName, String mimeType, String charset) {
        fileParams.put(key, new FilePart(file, fileName, mimeType, charset));
    }

    public void setBodyEntity(HttpEntity bodyEntity) {
        this.bodyEntity = bodyEntity;
    }

    // the request's Content-Type, in place of the entity's
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
