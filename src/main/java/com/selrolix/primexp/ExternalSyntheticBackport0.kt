/*
 * Declares one empty class, with no fields, methods or behavior.
 */
package com.selrolix.primexp

class ExternalSyntheticBackport0
