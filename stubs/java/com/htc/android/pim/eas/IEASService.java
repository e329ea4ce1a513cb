// Stand-in for the vendor Exchange sync service's binder interface (com.htc.android.pim.eas.IEASService):
// the code only declares a field of this type, so a type is all it needs.
package com.htc.android.pim.eas;

public interface IEASService {
}
