/*
 * Marker class extending ParameterInfo, with no fields or methods.
 */
package raltanix.tinker.converter.pdbml.storage

class VdwParameterInfo extends ParameterInfo
