/*
 * An activity whose behaviour all comes from Main, with nothing added or overridden.
 */
package com.lorvidor.activities

import com.lorvidor.base.Main

class MainActivity : Main()
