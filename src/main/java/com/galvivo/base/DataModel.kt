/*
 * Declares an empty, open class with no members or behaviour of its own.
 */
package com.galvivo.base

open class DataModel
