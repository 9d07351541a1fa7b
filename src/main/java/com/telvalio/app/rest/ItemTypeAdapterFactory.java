/*
 * Gson factory that, for any type, reads the JSON into a tree and parses the inner data object in
 * place of the whole response when one exists. Writing is left to the normal adapter.
 * RestClient.getClient builds its converter with a plain Gson and does not add this factory.
 */
package com.telvalio.app.rest;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class ItemTypeAdapterFactory implements TypeAdapterFactory {

        public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {

            // getDelegateAdapter skips this factory, so the delegate is the adapter Gson would
            // otherwise use, and no loop arises.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

            return new TypeAdapter<T>() {
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                public T read(JsonReader in) throws IOException {

                    JsonElement jsonElement = elementAdapter.read(in);
                    // unwrap the "data" object when the response wraps its payload in one
                    if (jsonElement.isJsonObject()) {
                        JsonObject jsonObject = jsonElement.getAsJsonObject();
                        // For {"code":200,"data":{"Hidden":[]}} the inner object is parsed. For a
                        // data array or any other non-object, the whole element is kept.
                        if (jsonObject.has("data") && jsonObject.get("data").isJsonObject()) {
                            jsonElement = jsonObject.get("data");
                        }
                    }

                    return delegate.fromJsonTree(jsonElement);
                }
            }.nullSafe();
        }

}
