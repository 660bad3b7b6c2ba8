/*
 * Orders Car3DRenderIt items by ascending d, so sorting puts the smallest d first.
 */
package com.example.pitbox

class Car3DRenderComparator : Comparator<Car3DRenderIt> {
            override fun compare(
                a: Car3DRenderIt,
                b: Car3DRenderIt
            ): Int = compareValues(
                a.d,
                b.d,
            )
        }
