// Stand-in for IntelliJ's org.jetbrains.io.mandatory.NullCheckingFactory (IDE platform, not in
// kotlin-compiler): a Gson type adapter factory that the callers register. Without the platform's
// mandatory-field annotations it adds no checks: Gson's own adapters read every type.
package org.jetbrains.io.mandatory;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

public final class NullCheckingFactory implements TypeAdapterFactory {

    public static final NullCheckingFactory INSTANCE = new NullCheckingFactory();

    private NullCheckingFactory() {
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        return null;
    }
}
