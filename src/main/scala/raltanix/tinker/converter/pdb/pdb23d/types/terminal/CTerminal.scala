/*
 * Declares an empty marker trait whose only content is extending Terminal, with no members of its
 * own.
 */
package raltanix
package tinker
package converter
package pdb
package pdb23d
package types
package terminal

trait CTerminal extends Terminal
