/*
 * Gives Java callers the preferences DataStore named dev-settings, through a Kotlin property
 * delegate built once in the static initializer. getDataStore asks the delegate for its value,
 * passing the context and the KProperty that describes the dataStore property. The delegate
 * creates the store on first use and returns that same instance afterward.
 */
package com.quaranix.oma.bridge.devLogin;

import android.content.Context;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.PreferenceDataStoreDelegateKt;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;

import kotlin.reflect.KProperty;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public abstract class DevSettingsKt {

  private static final ReadOnlyProperty dataStoreDelegate;

  static final KProperty[] delegatedProperties;

  public static final DataStore getDataStore(Context ctx) {
    return loadDataStore(ctx);
  }

  private static final DataStore loadDataStore(Context ctx) {
    // Index 0 is the only entry, the property reference the delegate takes as its key.
    return (DataStore) dataStoreDelegate.getValue(ctx, delegatedProperties[0]);
  }

  static {
    // Java passes the Kotlin defaults itself: no migrations, and a scope on the IO dispatcher.
    dataStoreDelegate = PreferenceDataStoreDelegateKt.preferencesDataStore("dev-settings", null,
        context -> CollectionsKt.emptyList(),
        CoroutineScopeKt.CoroutineScope(Dispatchers.getIO().plus(SupervisorKt.SupervisorJob(null))));
    delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(DevSettingsKt.class, "dataStore", "getDataStore(Landroid/content/Context;)Landroidx/datastore/core/DataStore;", 1))};
  }
}
