/*
 * Member-less trait shared by the atom, bond and Vdw parameter classes.
 */
package raltanix.tinker.converter.pdbml.storage

trait ParameterInfo
