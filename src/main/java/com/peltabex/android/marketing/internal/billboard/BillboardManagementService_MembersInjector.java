/*
 * Sets the two @Inject fields of BillboardManagementService from the providers given at
 * construction. injectMembers fills both fields of an instance with one get() call on each
 * provider. The static inject methods each set a single field from a provider passed in at the
 * call site.
 */
package com.peltabex.android.marketing.internal.billboard;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.marketing.internal.content.MarketingContentStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BillboardManagementService_MembersInjector implements MembersInjector<BillboardManagementService> {
  private final Provider<PeltabexContext> mPeltabexProvider;
  private final Provider<MarketingContentStore> mContentStoreProvider;

  public BillboardManagementService_MembersInjector(Provider<PeltabexContext> mPeltabexProvider, Provider<MarketingContentStore> mContentStoreProvider) {  
    // These asserts run only when the JVM has assertions enabled; otherwise a null provider is
    // accepted and fails later, in injectMembers.
    assert mPeltabexProvider != null;
    this.mPeltabexProvider = mPeltabexProvider;
    assert mContentStoreProvider != null;
    this.mContentStoreProvider = mContentStoreProvider;
  }

  public static MembersInjector<BillboardManagementService> create(Provider<PeltabexContext> mPeltabexProvider, Provider<MarketingContentStore> mContentStoreProvider) {  
      return new BillboardManagementService_MembersInjector(mPeltabexProvider, mContentStoreProvider);
  }

  @Override
  public void injectMembers(BillboardManagementService instance) {
    // A null instance is rejected before any provider is called, so a failed call has no provider
    // side effects.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Whether repeated calls hand out the same objects depends on how each provider is scoped, not
    // on this class.
    instance.mPeltabex = mPeltabexProvider.get();
    instance.mContentStore = mContentStoreProvider.get();
  }

  public static void injectMPeltabex(BillboardManagementService instance, Provider<PeltabexContext> mPeltabexProvider) {
    instance.mPeltabex = mPeltabexProvider.get();
  }
  
  public static void injectMContentStore(BillboardManagementService instance, Provider<MarketingContentStore> mContentStoreProvider) {
    instance.mContentStore = mContentStoreProvider.get();
  }
}
