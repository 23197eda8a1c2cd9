/*
 * Receives notice when a held reference changes state or is swapped for another.
 */
package com.ur.reference;

public interface ReferenceOwner {

    void referenceStateChanged(Reference<?, ?> reference);

    void substituteReference(Reference<?, ?> original, Reference<?, ?> substitute);
}
