/*
 * Hosts a Compose setup screen inside a view-binding fragment, where the user picks a function
 * mode and then moves to the next setup step. onCreateView inflates the layout and stores the
 * binding, and onViewCreated then puts the Compose tree into its ComposeView, so that order is
 * required. SetupFunctionModeScreen reads the view model's option list, works out a brand id from
 * the selected option and wires the navigation callbacks. SetupFunctionModeScreenContent only lays
 * out what it is given, and FunctionModeItem draws one option card. Clicks go to the view model,
 * and its updated list comes back through collectAsState and triggers recomposition.
 */
package com.pelmerio.mdm.ui.screens.setup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Card
import androidx.compose.material.Checkbox
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.pelmerio.mdm.backoffice.Onboarding
import com.pelmerio.mdm.backoffice.enums.Brand
import com.pelmerio.mdm.meshimer.R
import com.pelmerio.mdm.navigateTo
import com.pelmerio.mdm.meshimer.databinding.FragmentAltSetupFunctionModeBinding
import com.pelmerio.mdm.ui.MDMButton
import com.pelmerio.mdm.ui.screens.base.BaseSetupFragment
import com.pelmerio.mdm.ui.theme.MDMTheme

class SetupFragmentFunctionMode : BaseSetupFragment() {

    /**
     * Set in onCreateView and read in onViewCreated; any read before inflation throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: FragmentAltSetupFunctionModeBinding


    /**
     * Connects the view model to the stateless content: it reads the option list and the selected
     * brand id, and turns button presses into view-model calls or navigation through the
     * controller.
     */
    @Composable
    fun SetupFunctionModeScreen(
        setupViewModel: SetupViewModel, controller: NavController,
    ) {
        // collectAsState subscribes this composable to the list, so each new list from the view
        // model recomposes the screen.
        val availableFunctionModes by setupViewModel.availableFunctionTypes.collectAsState()
        // -1 when nothing is selected, 0 for any option that carries no brand
        val selectedBrandId = when (val selected = setupViewModel.availableFunctionTypes.value.find { it.isSelected }) {
            is SetupViewModel.FunctionModeOption.StandardMode -> selected.brandId
            null -> -1
            else -> 0
        }

        // showMore counts every option, hidden ones included, so a list of two with one hidden
        // still shows the More button.
        SetupFunctionModeScreenContent(
            availableFunctionModes = availableFunctionModes,
            selectedBrandId = selectedBrandId,
            showMore = availableFunctionModes.count() > 1,
            onMoreToggled = {
                setupViewModel.showMoreFunctionModeOptions()
            },
            onItemClicked = {
                setupViewModel.updateSelectedFunctionMode(it)
            },
            onBackPressed = { controller.navigate(R.id.dest_setup_disclaimer) },
            onNextPressed = {
                when (selectedBrandId) {
                    // An option without a brand, or a StandardMode whose brandId is 0, skips the
                    // brand step and goes straight to permissions. Any other id opens its brand's
                    // API screen (Knox, LG, else device owner). -1 is left out because Next is
                    // built with isEnabled false in that case.
                    0 -> controller.navigate(R.id.dest_setup_permissions)
                    Brand.Samsung.id -> controller.navigateTo(Onboarding.SDKSam)
                    Brand.LG.id -> controller.navigateTo(Onboarding.SDKLg)
                    else -> controller.navigateTo(Onboarding.SDKGoog)
                }
            },
        )
    }

    /**
     * Draws the screen top to bottom: a title row with an optional More button, the visible option
     * cards, then a Back/Next row. It holds no state of its own beyond scroll position.
     */
    @Composable
    fun SetupFunctionModeScreenContent(
        availableFunctionModes: List<SetupViewModel.FunctionModeOption>,
        selectedBrandId: Int,
        showMore: Boolean,
        onMoreToggled: () -> Unit,
        onItemClicked: (SetupViewModel.FunctionModeOption) -> Unit,
        onBackPressed: () -> Unit,
        onNextPressed: () -> Unit,
    ) {
        // Remembered so the scroll position survives the recompositions caused by selection
        // changes.
        val scroll = rememberScrollState()
        Scaffold(backgroundColor = colorResource(id = R.color.colorDashboardBackground)) {
            // No end padding is set here. The More and Next buttons add their own 20dp end
            // padding, while the option cards reach the right edge.
            Column(modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = 20.dp,
                    top = 20.dp,
                    bottom = 20.dp
                )
                .verticalScroll(scroll),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the title take the width left over, which pushes the More
                    // button to the end of the row.
                    Text(text = stringResource(id = R.string.title_function_mode),
                        modifier = Modifier
                            .wrapContentHeight()
                            .weight(1f),
                        style = MaterialTheme.typography.h4)
                    if (showMore) {
                        MDMButton(text = stringResource(id = R.string.tv_more), onClicked = {
                            onMoreToggled()
                        }, modifier = Modifier.padding(end = 20.dp))
                    }
                }
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.End
                ) {
                    // Hidden options are skipped here but still counted for showMore. The click
                    // hands the whole option object back to the caller.
                    availableFunctionModes.filter { !it.isHidden }.forEach {
                        FunctionModeItem(it) {
                            onItemClicked(it)
                        }
                    }
                }
                Spacer(modifier = Modifier.weight(1f))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    MDMButton(text = stringResource(id = R.string.tv_back), onClicked = {
                        onBackPressed()
                    })

                    // The weighted 1dp spacer fills the width between the buttons, placing Back at
                    // the start and Next at the end.
                    Spacer(modifier = Modifier
                        .height(1.dp)
                        .weight(1f))

                    // Next is disabled only when selectedBrandId is -1, meaning no option has
                    // isSelected set. So onNextPressed never runs with -1.
                    MDMButton(text = stringResource(id = R.string.tv_next), isEnabled = selectedBrandId != -1,
                        onClicked = { onNextPressed() },
                        modifier = Modifier.padding(end = 20.dp))
                }
            }
        }
    }

    /**
     * Draws one option as a clickable card. OptIn is needed because the Card overload that takes
     * onClick is marked experimental in Material.
     */
    @OptIn(ExperimentalMaterialApi::class)
    @Composable
    fun FunctionModeItem(
        option: SetupViewModel.FunctionModeOption,
        onClicked: () -> Unit,
    ) {
        // Only CompatMode gets the compat title, text and icon. Every other subtype, StandardMode
        // included, falls to the standard resources.
        val isCompat = option is SetupViewModel.FunctionModeOption.CompatMode
        val title = stringResource(id = when {
            isCompat -> R.string.compat_mode
            else -> R.string.standard_mode
        })
        val description = stringResource(id = when {
            isCompat -> R.string.tv_compat_expl
            else -> R.string.tv_stdr_expl
        })
        val icon = painterResource(id = when {
            isCompat -> R.drawable.ic_innovation
            else -> R.drawable.ic_chip
        })

        Card(onClick = { onClicked() }, modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 100.dp)
            .padding(vertical = 6.dp)) {
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(painter = icon,
                        contentDescription = null,
                        modifier = Modifier
                            .size(40.dp)
                            .padding(5.dp),
                        tint = colorResource(id = R.color.colorNoticeAttention))
                    Text(text = title, modifier = Modifier.padding(horizontal = 10.dp), color = colorResource(
                        id = R.color.colorDashboardText), style = MaterialTheme.typography.h5)
                }

                // The dimension resource is read in dp, and its bare number is reused as sp. For
                // example, a value of 12dp gives a font size of 12.sp.
                Text(text = description,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                    fontSize = dimensionResource(id = R.dimen._12ssp).value.sp,
                    style = MaterialTheme.typography.body1)

                // The checkbox only reflects isSelected and its change handler does nothing, so a
                // selection changes only through the card's onClick.
                Checkbox(checked = option.isSelected, onCheckedChange = {})
            }
        }
    }

    /**
     * Inflates without attaching to the container, as a fragment's view must be, and keeps the
     * binding for onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val binding = FragmentAltSetupFunctionModeBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Uses the setupViewModel and navController provided by BaseSetupFragment to build the
        // screen inside the layout's ComposeView.
        binding.composeView.setContent {
            MDMTheme(false) {
                SetupFunctionModeScreen(setupViewModel, navController)
            }
        }
    }
}
