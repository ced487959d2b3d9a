/*
 * Declares an empty trait refining FivePrimeTerminal, so its mixers are also Terminal.
 */
package raltanix
package tinker
package converter
package pdb
package pdb23d
package types
package terminal

trait RestrictedFivePrimeTerminal extends FivePrimeTerminal
