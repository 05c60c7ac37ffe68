/*
 * A SimpleSubject registered under the given type, adding no behavior of its own.
 */
package com.fenveto.hamfinder.Subjects;

import com.fenveto.hamfinder.Broker;

public class IotaSubject extends SimpleSubject{
    public IotaSubject(Broker.SubjectType theType) {
        super(theType);
    }
}
