/*
 * Declares the empty root trait that each terminal marker trait here extends, directly or through
 * another.
 */
package raltanix
package tinker
package converter
package pdb
package pdb23d
package types
package terminal

trait Terminal
