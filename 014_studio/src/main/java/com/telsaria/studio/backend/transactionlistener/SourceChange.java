/*
 * Two-state result telling whether an edit changed the source: NEW or UNCHANGED.
 */
package com.telsaria.studio.backend.transactionlistener;

enum SourceChange
{
    NEW, UNCHANGED
}
