/*
 * Derives fetch mode from cardinality: LAZY for many-valued ones, else EAGER.
 */
package com.telsaria.studio.common.model;

public enum FetchType {
    LAZY, EAGER;

    public static FetchType forCardinality(Cardinality cardinality){
        if(cardinality.isMany()){
            return LAZY;
        }else{
            return EAGER;
        }
    }

}
